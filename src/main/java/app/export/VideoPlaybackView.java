/*
 * Shows timeline video in a platform view built from two stacked TextureViews, slot A and slot B,
 * which are shown or hidden only through alpha. The manager's current player draws on the slot
 * named by playerOnSlotA, while a preloaded player, when present, draws on the other slot;
 * onClipSwapped flips the two. A newly loaded clip starts hidden on the non-front slot with
 * revealPending set, and maybeRevealPreview moves the front to it only once playerReady and
 * sizeApplied are both true. The surface listeners create and release the Surface for each slot
 * and reattach the right player, and the layout posts redraws on size, focus and visibility
 * changes.
 */
package app.export;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;

import app.pitch.SpatialLog;

/**
 * Platform view for video timeline playback.
 * Holds two TextureViews (slot A and slot B): the front slot shows the current
 * player while the back slot receives the preloaded player, and the two are
 * swapped when the preloaded player takes over.
 */
public class VideoPlaybackView implements PlatformView, VideoPlaybackManager.Listener {
    private static final String LOG_TAG = "M";

    private final FrameLayout container;
    private final TextureView textureA;
    private final TextureView textureB;
    private final VideoPlaybackManager controller;
    private Surface surfaceA;
    private Surface surfaceB;

    // Surface swap state
    private boolean frontIsA = true;
    /**
     * True from onPlayerReady until maybeRevealPreview moves the front, or until onClipSwapped or
     * onDetached clears it; while it is true, showIfReady does nothing.
     */
    private boolean revealPending;
    /**
     * Set by onPlaybackStarted, by a surface becoming available with no reveal pending, or by the
     * first frame after redrawPending.
     */
    private boolean playerReady;
    /**
     * Whether adjustPreviewSize last succeeded for the slot of the current player.
     */
    private boolean sizeApplied;
    /**
     * Set when the current player's surface reappears during a pending reveal, so that its next
     * frame counts as the player being ready.
     */
    private boolean redrawPending;

    // --- Preload state ---
    private MediaPlayer mediaPlayer;
    /**
     * Slot the manager's current player draws on; the preloaded player uses the other slot.
     */
    private boolean playerOnSlotA = true;
    /**
     * Whether the preload transform succeeded; onClipSwapped copies it into sizeApplied.
     */
    private boolean transformApplied;
    /**
     * Preloaded video size, 0 until onPreloadVideoSize, which keeps updatePreviewTransform a
     * no-op.
     */
    private int videoWidth;
    private int videoHeight;

    private boolean disposed;

    private interface RedrawListener {
        void onRedraw(String reason);
    }

    private static final class PreviewLayout extends FrameLayout {
        private final RedrawListener redrawListener;

        PreviewLayout(Context context, RedrawListener redrawListener) {
            super(context);
            this.redrawListener = redrawListener;
        }

        private void requestRedraw(String reason) {
            redrawListener.onRedraw(reason);
        }

        private void requestRedrawRetry(String reason) {
            redrawListener.onRedraw(reason + " retry");
        }

        /**
         * Each trigger gives two redraws: one on the next message-loop pass and one 250 ms later
         * tagged as a retry.
         */
        private void scheduleRedraw(String reason) {
            post(() -> requestRedraw(reason));
            postDelayed(() -> requestRedrawRetry(reason), 250);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            scheduleRedraw("size changed");
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            if (hasWindowFocus) {
                scheduleRedraw("window focused");
            }
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                scheduleRedraw("window visible");
            }
        }
    }

    public VideoPlaybackView(Context context, VideoPlaybackManager controller) {
        this.controller = controller;
        PreviewLayout previewContainer = new PreviewLayout(context, this::redrawPreview);
        this.container = previewContainer;
        previewContainer.setBackgroundColor(Color.BLACK);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Two texture views for surface swapping
        textureA = new TextureView(context);
        textureB = new TextureView(context);

        container.addView(textureA, params);
        // A copy of the parameters, so each child has its own LayoutParams object; textureB is
        // added last and draws above textureA.
        container.addView(textureB, new FrameLayout.LayoutParams(params));

        // Initial state: both views hidden until they have content (frontIsA=true, so A reveals first)
        hideSlot(textureA, true, "initial");
        hideSlot(textureB, false, "initial");

        textureA.setSurfaceTextureListener(createSurfaceListener(true));
        textureB.setSurfaceTextureListener(createSurfaceListener(false));

        // From here on the manager drives the Listener callbacks below.
        controller.setListener(this);
    }

    // --- Surface helpers ---

    private void setPlayerSurface(MediaPlayer player, Surface surface) {
        if (player == null) return;
        // A null or invalid surface leaves the player unattached; onSurfaceTextureAvailable
        // attaches it later.
        if (surface != null && surface.isValid()) {
            player.setSurface(surface);
            SpatialLog.debug(LOG_TAG, "MediaPlayer attached to surface");
        }
    }

    private void detachSurface() {
        // Acts only on the manager's current player, never on the preloaded one.
        MediaPlayer player = controller.getPlayer();
        if (player == null) return;
        player.setSurface(null);
        SpatialLog.debug(LOG_TAG, "MediaPlayer detached from surface");
    }

    private void releaseSurface(Surface surface) {
        if (surface != null) {
            surface.release();
        }
    }

    private void postInvalidatePreview() {
        // Skipped after dispose, while the manager is previewing, or when another view is its
        // listener; the parent is invalidated as well.
        if (disposed || controller.isPreviewing() || !controller.isCurrentListener(this)) return;
        container.postInvalidateOnAnimation();
        android.view.ViewParent parent = container.getParent();
        if (parent instanceof View) {
            ((View) parent).postInvalidateOnAnimation();
        }
    }

    private Surface getSurfaceForSlot(boolean slotA) {
        return slotA ? surfaceA : surfaceB;
    }

    private Surface getFrontSurface() {
        // Returns the surface of the slot that is not in front (B while A is front), which is
        // where onPreloadStarted attaches the preloaded player.
        return frontIsA ? surfaceB : surfaceA;
    }

    // --- Surface swap core methods ---

    /**
     * Reveals the slot holding the player once the player is ready and its
     * size has been applied, then hides the previous front slot.
     */
    private void maybeRevealPreview() {
        if (!revealPending || !playerReady) return;

        if (!sizeApplied) {
            // The current front slot is hidden, and frontIsA and revealPending stay as they are,
            // so the next successful size callback retries the reveal.
            hideSlot(getFrontTexture(), frontIsA, "maybeRevealPreview: size unknown");
            return;
        }

        TextureView oldFront = getFrontTexture();
        boolean oldFrontIsA = frontIsA;
        frontIsA = playerOnSlotA;
        revealPending = false;

        // Reveal the newly-shown slot, hide the old one
        showSlot(getFrontTexture(), frontIsA, "maybeRevealPreview");
        // When the player is already on the front slot there is nothing to hide.
        if (oldFrontIsA != frontIsA) {
            hideSlot(oldFront, oldFrontIsA, "maybeRevealPreview: old front");
        }
    }

    private void showIfReady(String reason) {
        if (revealPending) return;
        // Shows the front only when it already is the player's slot, so no swap is needed.
        if (playerReady && sizeApplied && frontIsA == playerOnSlotA) {
            showSlot(getFrontTexture(), frontIsA, reason);
        }
    }

    /**
     * Fits the video into the view by scaling one axis down and centering it. For a 1920x1080
     * video in a 1000x1000 view, the video aspect of 1.78 exceeds 1.0, so scaleY is 0.5625 and ty
     * is (1000 - 562.5) / 2 = 218.75. Returns false without touching the transform when any size
     * is 0 or less, and callers treat that as size not applied.
     */
    private boolean adjustPreviewSize(TextureView view, int videoW, int videoH) {
        if (videoW <= 0 || videoH <= 0) {
            SpatialLog.error(LOG_TAG, "Invalid video dimensions on adjustPreviewSize");
            return false;
        }

        int viewW = view.getWidth();
        int viewH = view.getHeight();

        if (viewW <= 0 || viewH <= 0) {
            SpatialLog.error(LOG_TAG, "Invalid view dimensions on adjustPreviewSize");
            return false;
        }

        float videoAspect = (float) videoW / (float) videoH;
        float viewAspect = (float) viewW / (float) viewH;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (videoAspect > viewAspect) {
            scaleY = viewAspect / videoAspect;
        } else {
            scaleX = videoAspect / viewAspect;
        }

        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY);
        float tx = (viewW - viewW * scaleX) / 2f;
        float ty = (viewH - viewH * scaleY) / 2f;
        transform.postTranslate(tx, ty);
        view.setTransform(transform);
        return true;
    }

    private TextureView getTextureForSlot(boolean slotA) {
        return slotA ? textureA : textureB;
    }

    private TextureView getFrontTexture() {
        return frontIsA ? textureA : textureB;
    }

    private TextureView getBackTexture() {
        return frontIsA ? textureB : textureA;
    }

    /**
     * Alpha alone hides the slot, so it stays laid out and its SurfaceTexture stays alive.
     */
    private void hideSlot(TextureView tv, boolean slotA, String reason) {
        tv.setAlpha(0f);
        SpatialLog.debug(LOG_TAG, "slot " + (slotA ? "A" : "B") + " -> hidden (" + reason + ")");
    }

    private void showSlot(TextureView tv, boolean slotA, String reason) {
        tv.setAlpha(1f);
        SpatialLog.debug(LOG_TAG, "slot " + (slotA ? "A" : "B") + " -> shown (" + reason + ")");
    }

    private void redrawPreview(String reason) {
        if (disposed) return;
        SpatialLog.debug(LOG_TAG, "redrawPreview (" + reason + ")");
        updatePreviewTransform();
        textureA.invalidate();
        textureB.invalidate();

        // The manager is told again only when no reveal is pending, this view is its listener and
        // the player's slot has a surface.
        if (!revealPending && controller.isCurrentListener(this)
                && getSurfaceForSlot(playerOnSlotA) != null) {
            controller.onSurfaceRecreated();
        }
    }

    private TextureView.SurfaceTextureListener createSurfaceListener(boolean slotA) {
        return new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture st, int width, int height) {
                Surface surface = new Surface(st);
                if (slotA) {
                    surfaceA = surface;
                } else {
                    surfaceB = surface;
                }

                // The back slot only gets the preloaded player, if there is one; front-player
                // state is left alone.
                if (playerOnSlotA != slotA) {
                    if (mediaPlayer != null) {
                        setPlayerSurface(mediaPlayer, surface);
                    }
                    return;
                }

                if (!controller.isCurrentListener(VideoPlaybackView.this)) return;
                MediaPlayer player = controller.getPlayer();
                if (player == null) return;

                setPlayerSurface(player, surface);
                int[] videoSize = controller.getVideoSize();
                // Uses the manager's video size; a size of 0 leaves sizeApplied false until a size
                // callback.
                sizeApplied = adjustPreviewSize(getTextureForSlot(slotA), videoSize[0], videoSize[1]);
                SpatialLog.debug(LOG_TAG, "slot " + (slotA ? "A" : "B") + " surface available: attached existing player"
                        + ", size=" + videoSize[0] + "x" + videoSize[1]
                        + " sizeApplied=" + sizeApplied
                        + " front=" + (frontIsA ? "A" : "B")
                        + " revealPending=" + revealPending);

                // During a pending reveal the slot stays hidden, and the reveal waits for its
                // first frame in onSurfaceTextureUpdated.
                if (revealPending) {
                    redrawPending = true;
                } else {
                    // Otherwise this slot becomes the front at once, the other slot is hidden, and
                    // this one shows if it is sized.
                    frontIsA = slotA;
                    playerReady = true;
                    TextureView other = getTextureForSlot(!slotA);
                    hideSlot(other, !slotA, "surface available: other");
                    showIfReady("surface available");
                }
                controller.onSurfaceRecreated();
            }

            @Override
            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture st, int width, int height) {
                // A size change on the back slot only refits the preloaded video.
                if (playerOnSlotA != slotA) {
                    updatePreviewTransform();
                    return;
                }
                int[] videoSize = controller.getVideoSize();
                if (adjustPreviewSize(getTextureForSlot(slotA), videoSize[0], videoSize[1])) {
                    // Only the first success after the size was unknown triggers show and reveal.
                    if (!sizeApplied) {
                        sizeApplied = true;
                        showIfReady("surface size changed");
                        maybeRevealPreview();
                    }
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture st) {
                SpatialLog.debug(LOG_TAG, "slot " + (slotA ? "A" : "B") + " surface destroyed");
                if (playerOnSlotA == slotA) {
                    if (controller.isCurrentListener(VideoPlaybackView.this)) {
                        detachSurface();
                    }
                } else if (mediaPlayer != null) {
                    // An IllegalStateException from the back player is caught and logged, so the
                    // surface is still released below.
                    try {
                        mediaPlayer.setSurface(null);
                    } catch (IllegalStateException e) {
                        SpatialLog.warn(LOG_TAG, "setSurface(null) failed on back player: " + e.getMessage());
                    }
                }
                // Nulling the field lets later checks see the slot as having no surface.
                if (slotA) {
                    releaseSurface(surfaceA);
                    surfaceA = null;
                } else {
                    releaseSurface(surfaceB);
                    surfaceB = null;
                }
                // Returning true tells TextureView that no more rendering happens on this
                // SurfaceTexture, so TextureView releases it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture st) {
                // A frame on the player's slot completes a reveal that was waiting on
                // redrawPending.
                if (slotA == playerOnSlotA) {
                    controller.handleForcedRender();
                    if (redrawPending) {
                        redrawPending = false;
                        playerReady = true;
                        maybeRevealPreview();
                    }
                    postInvalidatePreview();
                } else if (mediaPlayer != null) {
                    // Back player rendered a frame
                    controller.notifyPreloadRendered(mediaPlayer);
                }
            }
        };
    }

    private void updatePreviewTransform() {
        if (mediaPlayer == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Applied to the back texture, where the preloaded player draws.
        transformApplied = adjustPreviewSize(getBackTexture(), videoWidth, videoHeight);
    }

    // --- VideoPlaybackManager.Listener ---

    @Override
    public void onPlayerReady(MediaPlayer player, int videoW, int videoH) {
        // New clip loaded on the staging player
        playerReady = false;
        sizeApplied = false;
        revealPending = true;
        redrawPending = false;
        // The new clip goes to the non-front slot, so the old front keeps showing until
        // maybeRevealPreview runs.
        playerOnSlotA = !frontIsA;
        TextureView backTexture = getTextureForSlot(playerOnSlotA);
        hideSlot(backTexture, playerOnSlotA, "onPlayerCreated: awaiting seek/render");
        // Surface may not be available yet.  Only attach and apply the
        // aspect-ratio transform + sizeApplied when it is — otherwise the
        // onSurfaceTextureAvailable callback will handle it.
        Surface surface = getSurfaceForSlot(playerOnSlotA);
        // If the surface is missing, onSurfaceTextureAvailable attaches the player and sets
        // sizeApplied later.
        if (surface != null && surface.isValid()) {
            setPlayerSurface(player, surface);
            sizeApplied = adjustPreviewSize(backTexture, videoW, videoH);
        }
    }

    @Override
    public void onPlaybackStarted() {
        playerReady = true;
        maybeRevealPreview();
    }

    @Override
    public void onVideoSizeChanged(int videoW, int videoH) {
        // Fits the player's slot; a failed fit leaves sizeApplied unchanged.
        if (adjustPreviewSize(getTextureForSlot(playerOnSlotA), videoW, videoH)) {
            sizeApplied = true;
            showIfReady("video size changed");
            maybeRevealPreview();
        }
    }

    @Override
    public void onDetached() {
        playerReady = false;
        sizeApplied = false;
        revealPending = false;
        redrawPending = false;
        // The player slot falls back to the front slot, and both slots are hidden.
        playerOnSlotA = frontIsA;
        hideSlot(textureA, true, "onPlayerCleared");
        hideSlot(textureB, false, "onPlayerCleared");
    }

    @Override
    public void onPreloadStarted(MediaPlayer player) {
        mediaPlayer = player;
        transformApplied = false;
        videoWidth = 0;
        videoHeight = 0;

        // Keep the back TextureView hidden while the next player preloads
        hideSlot(getBackTexture(), !frontIsA, "onNextPlayerPreloading");

        // Attach to the back surface if it already exists
        Surface surface = getFrontSurface();
        // If no back surface exists yet, onSurfaceTextureAvailable attaches this player when the
        // surface appears.
        if (surface != null && surface.isValid()) {
            setPlayerSurface(player, surface);
        }
    }

    @Override
    public void onPreloadVideoSize(int width, int height) {
        if (mediaPlayer == null) return;
        videoWidth = width;
        videoHeight = height;
        transformApplied = adjustPreviewSize(getBackTexture(), width, height);
    }

    @Override
    public void onPreloadReleased() {
        mediaPlayer = null;
        transformApplied = false;
        hideSlot(getBackTexture(), !frontIsA, "onNextPlayerPreloadCancelled");
    }

    @Override
    public void onClipSwapped() {
        // The preloaded player becomes the front player: swap the visible slot.
        TextureView oldFront = getFrontTexture();
        boolean oldFrontIsA = frontIsA;
        // The back slot, which holds the preloaded player, becomes both the front and the current
        // player's slot.
        frontIsA = !frontIsA;
        playerOnSlotA = frontIsA;
        playerReady = true;
        revealPending = false;
        redrawPending = false;
        // The new current player's size state is whatever its preload transform reached.
        sizeApplied = transformApplied;
        // The preloaded player is now the manager's current player, so the preload field is
        // cleared.
        mediaPlayer = null;
        transformApplied = false;
        showSlot(getFrontTexture(), frontIsA, "onSwapToPreloadedPlayer");
        hideSlot(oldFront, oldFrontIsA, "onSwapToPreloadedPlayer: old front");
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        SpatialLog.debug(LOG_TAG, "dispose called");
        // Set first, so redraws and invalidations that were already posted do nothing.
        disposed = true;
        controller.releaseIfCurrentListener(this);

        if (controller.isCurrentListener(this)) {
            detachSurface();
        }
        releaseSurface(surfaceA);
        surfaceA = null;
        releaseSurface(surfaceB);
        surfaceB = null;

        textureA.setSurfaceTextureListener(null);
        textureB.setSurfaceTextureListener(null);

        container.removeAllViews();
        controller.removeListener(this);
    }
}
