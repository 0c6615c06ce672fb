/*
 * Abstract base for popup menus shown from an anchor view: subclasses supply placement, gravity,
 * offsets and dismissal, while this class holds epicenter bounds and static helpers. The helpers
 * measure list item widths, check for visible icons and unwrap list adapters. A click on a list
 * row is resolved to the unwrapped adapter and forwarded with the item, this popup and a flag
 * chosen by isSelectable.
 */
package menu.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.c_2;
import androidx.appcompat.view.menu.d_2;
import androidx.appcompat.view.menu.e_2;
import androidx.appcompat.view.menu.g_2;

public abstract class MenuPopupBase implements KeyPath, g_2, AdapterView.OnItemClickListener {

    public Rect epicenterBounds;

    /**
     * Returns the widest measured item width and stops early with widthLimit once any item reaches
     * it; with widths 100 and 250 and a limit of 200 it returns 200 at the second item, and an
     * empty adapter gives 0.
     */
    public static int measureContentWidth(ListAdapter adapter, ViewGroup parent, Context context, int widthLimit) {
        int width;
        int maxChildWidth = 0;
        Object itemView = null;
        int itemType = 0;
        // Mode 0 is UNSPECIFIED, so each item reports its natural size.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            int hz = adapter.getItemViewType(i);
            // A view is reused only while the view type stays the same, so the adapter never gets
            // a convertView of another type.
            if (hz != itemType) {
                itemType = hz;
                itemView = null;
            }

            // A throwaway FrameLayout parent is made once when none is given, so getView has a
            // parent for its layout params.
            if (parent == null) {
                parent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, parent);
            ((View) itemView).measure(widthMeasureSpec, heightMeasureSpec);

            width = ((View) itemView).getMeasuredWidth();
            if (width >= widthLimit) {
                return widthLimit;
            }

            if (width > maxChildWidth) {
                maxChildWidth = width;
            }
        }

        return maxChildWidth;
    }

    /**
     * True at the first item that is both visible and has an icon; an empty menu gives false.
     */
    public static boolean hasVisibleItemsWithIcon(d_2 menu) {
        int size = menu.size();

        for (int i = 0; i < size; i++) {
            MenuItem itemView = menu.getItem(i);
            if (itemView.isVisible() && itemView.getIcon() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists with headers or footers wrap their adapter, so it is unwrapped first; an adapter that
     * is not a c_2 makes the cast throw ClassCastException.
     */
    public static c_2 toMenuAdapter(ListAdapter adapter) {
        if (adapter instanceof HeaderViewListAdapter) {
            return (c_2) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (c_2) adapter;
    }

    public abstract void addMenu(d_2 menu);

    public abstract void setAnchorView(View anchor);

    @Override
    public boolean e(d_2 subMenu, e_2 item) {
        return false;
    }

    @Override
    public boolean g(d_2 subMenu, e_2 item) {
        return false;
    }

    public boolean isSelectable() {
        return true;
    }

    @Override
    public void i(Context context, d_2 menuView) {
    }

    public Rect getEpicenterBounds() {
        return this.epicenterBounds;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter listViewAdapter = (ListAdapter) parent.getAdapter();
        c_2 menuAdapter = toMenuAdapter(listViewAdapter);
        // The item comes from the list's own adapter because position counts header rows, which
        // HeaderViewListAdapter.getItem allows for.
        MenuItem item = (MenuItem) listViewAdapter.getItem(position);
        // Flag is 0 when selectable and 4 otherwise; this base class always gives 0 unless a
        // subclass overrides isSelectable.
        int flag = isSelectable() ? 0 : 4;
        menuAdapter.k.I(item, this, flag);
    }

    public void setEpicenterBounds(Rect bounds) {
        this.epicenterBounds = bounds;
    }

    public abstract void setForceShowIcon(boolean flag);

    public abstract void setGravity(int gravity);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener);

    public abstract void setOverlapAnchor(boolean overlapAnchor);

    public abstract void setVerticalOffset(int offset);
}
