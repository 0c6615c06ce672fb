/*
 * Exercises the "resources" DataLoader from DataLoaderPool against a local HTTPS ResourceServer.
 * setUp writes a 13-byte JSON file under a temporary server root and starts the server on port 0.
 * It then publishes app/config so that a list names that file, and requires the loader to report
 * enabled. Each request carries the server base URL, the app and resource names, and the
 * certificate URL. Results arrive both through the returned Future and through a
 * DataLoaderListener. The tests count server hits per path to see which of the list, the file and
 * the certificate were fetched again. Teardown terminates the loader unless a test already did,
 * then stops the server.
 */
package dataloader;

import android.app.Application;

import app.errors.CodedException;
import app.errors.ConflictException;
import app.errors.NotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import server.ResourceServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The resource download jobs, through DataLoaderPool, against the stand-in https server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ResourceServer server;
    private DataLoader loader;
    private File served;

    /** Hears one request's progress and its completion. */
    static final class Recorder implements DataLoaderListener {
        /**
         * These latches let a test wait for the first progress report and for completion. The
         * volatile fields carry the last reported values from the loader's callback thread to the
         * test thread.
         */
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * -1 stays in place if onProgress never ran.
         */
        volatile long lastDone = -1;
        volatile long lastTotal = -1;
        volatile CodedException error;
        volatile LocalResource result;

        @Override
        public void onProgress(DataLoaderRequest request, long downloaded, long total) {
            lastDone = downloaded;
            lastTotal = total;
            progressed.countDown();
        }

        @Override
        public void onRequestFinished(DataLoaderRequest request, CodedException error, LocalResource result) {
            this.error = error;
            this.result = result;
            completed.countDown();
        }

        /**
         * Waits up to 20 seconds for onRequestFinished and fails the test if it never comes. It
         * returns this so that download() can chain field reads onto it.
         */
        Recorder await() throws InterruptedException {
            assertTrue("no completion", completed.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("server");
        served = new File(root, "app/config/config.json");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "{\"volume\": 7}".getBytes(StandardCharsets.UTF_8));
        server = ResourceServer.start(root, 0);
        server.publish("app", "config");
        loader = DataLoaderPool.getInstance().getDataLoader("resources");
        assertTrue(loader.isEnabled(app));
    }

    @After
    public void tearDown() {
        // A test may already have terminated the loader, and a second terminate returns false, so
        // teardown only terminates a live loader.
        if (!loader.isTerminated()) {
            loader.terminate();
        }
        server.close();
    }

    private DataLoaderRequest request() throws Exception {
        return new DataLoaderRequest(server.baseUrl(), "app", "config", server.certificateUrl());
    }

    private Recorder download() throws Exception {
        Recorder recorder = new Recorder();
        loader.enqueueWithListener(request(), recorder);
        return recorder.await();
    }

    @Test
    public void downloadsCheckedFileAndReusesItWhileItsDigestMatches() throws Exception {
        Recorder listener = new Recorder();
        Future future = loader.enqueueWithListener(request(), listener);
        LocalResource resource = (LocalResource) future.get(20, TimeUnit.SECONDS);
        // The file key equals the served JSON text, "{\"volume\": 7}". That text is 13 bytes long,
        // so progress ends at 13 of 13.
        assertEquals("{\"volume\": 7}", resource.getFileKey());
        assertEquals("config.json", resource.getFile().getName());
        listener.await();
        assertNull(listener.error);
        assertEquals(resource.getFile(), listener.result.getFile());
        assertEquals(13, listener.lastDone);
        assertEquals(13, listener.lastTotal);
        assertEquals(1, server.hits("/files/app/config/config.json"));

        // A second request reads the list again, giving 2 list hits. Because the stored file still
        // matches its digest, the file is not downloaded again and the certificate is not fetched
        // again.
        LocalResource again = (LocalResource) loader.enqueue(request()).get(20, TimeUnit.SECONDS);
        assertEquals(resource.getFile(), again.getFile());
        assertEquals("{\"volume\": 7}", again.getFileKey());
        assertEquals(2, server.hits("/lists/app/config.json"));
        assertEquals(1, server.hits("/files/app/config/config.json"));
        assertEquals(1, server.hits("/certificate.pem"));
    }

    @Test
    public void fileThatDoesNotMatchItsDigestIsRejectedAndNotKept() throws Exception {
        // The file is rewritten after setUp published it, so its bytes no longer match the listed
        // digest. The Future fails with code 2, the listener reports code 4, and no copy is left
        // under the app's files directory.
        Files.write(served.toPath(), "{\"volume\": 8}".getBytes(StandardCharsets.UTF_8));
        Recorder listener = new Recorder();
        Future future = loader.enqueueWithListener(request(), listener);
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(20, TimeUnit.SECONDS));
        assertEquals(2, ((CodedException) e.getCause()).code());
        listener.await();
        assertEquals(4, listener.error.code());
        assertNull(listener.result);
        assertFalse(new File(app.getFilesDir(), "dataloader/resources/app/config/config.json").exists());
    }

    @Test
    public void cancelAllStopsTheTransferInFlight() throws Exception {
        byte[] big = new byte[256 * 1024];
        big[0] = 1;
        // Republishing after the write makes the list match the new 256 KiB content.
        Files.write(served.toPath(), big);
        server.publish("app", "config");
        // The gate stays closed until after the first progress report and the setDeliveryEnabled
        // call. The finally block releases it even if an assertion fails.
        server.gate = new CountDownLatch(1);
        Recorder listener = new Recorder();
        Future future = loader.enqueueWithListener(request(), listener);
        try {
            assertTrue(listener.progressed.await(20, TimeUnit.SECONDS));
            // In this test, setDeliveryEnabled(true) ends the transfer that is in flight. The
            // listener then gets code 3, fewer than all bytes have been reported, and the Future
            // is cancelled.
            assertTrue(loader.setDeliveryEnabled(true));
        } finally {
            server.gate.countDown();
        }
        listener.await();
        assertEquals(3, listener.error.code());
        assertTrue(listener.lastDone < big.length);
        assertThrows(CancellationException.class, () -> future.get(20, TimeUnit.SECONDS));
        assertTrue(future.isCancelled());
    }

    @Test
    public void listWhoseSignatureDoesNotMatchTheCertificateIsRefused() throws Exception {
        String path = "/lists/app/config.json";
        // The list is a JSON envelope whose "list" field is base64. That field is replaced with a
        // different entry while the rest of the envelope is kept, so the signature check fails
        // with code 2 before any file is requested.
        String envelope = new String(server.lists.get(path), StandardCharsets.UTF_8);
        org.json.JSONObject tampered = new org.json.JSONObject(envelope);
        tampered.put("list", java.util.Base64.getEncoder().encodeToString("[{\"url\":\"https://127.0.0.1:1/files/x\",\"digest\":\"00\"}]".getBytes(StandardCharsets.UTF_8)));
        server.lists.put(path, tampered.toString().getBytes(StandardCharsets.UTF_8));
        Recorder listener = download();
        assertEquals(2, listener.error.code());
        assertEquals(0, server.hits("/files/app/config/config.json"));
    }

    @Test
    public void purgeDropsFilesSoTheNextRequestDownloadsAgain() throws Exception {
        // After a download, the returned file no longer exists while the loader keeps running. The
        // next request downloads again to the same path, so the file and the certificate are each
        // fetched twice.
        File file = download().result.getFile();
        assertTrue(loader.isRunning());
        assertFalse(file.exists());
        assertEquals(file, download().result.getFile());
        assertEquals(2, server.hits("/files/app/config/config.json"));
        assertEquals(2, server.hits("/certificate.pem"));
    }

    @Test
    public void requestConfigurationChangesWhereFilesGo() throws Exception {
        File dir = tmp.newFolder("downloads");
        RequestBuilder builder = loader.getRequestBuilder();
        // In this setup, the certificate URL is a local directory that decides where downloads
        // land: under dir/resources/app/config. A retry count of 5 is accepted, and 0 throws
        // NotFoundException.
        builder.setCertificateUrl(dir.getAbsolutePath()).setMaxRetries(5);
        assertThrows(NotFoundException.class, () -> builder.setMaxRetries(0));
        loader.setRequestBuilder(builder);
        assertEquals(new File(dir, "resources/app/config/config.json"), download().result.getFile());
        // The builder's toString shows httpTimeoutSec=5, the value that was passed to
        // setMaxRetries.
        assertTrue(loader.getRequestBuilder().toString().contains("httpTimeoutSec=5"));

        DataLoader other = DataLoaderPool.getInstance().getDataLoader("other");
        other.isEnabled(app);
        try {
            // A builder taken from another loader is refused with a NotFoundException that wraps
            // InvalidLoaderArgumentException. The other loader is terminated in finally so that it
            // does not outlive the test.
            NotFoundException e = assertThrows(NotFoundException.class, () -> loader.setRequestBuilder(other.getRequestBuilder()));
            assertTrue(e.getCause() instanceof errors.InvalidLoaderArgumentException);
        } finally {
            other.terminate();
        }
    }

    @Test
    public void terminatedLoaderRefusesWorkUntilInitializedAgain() throws Exception {
        // After setUp's call, isEnabled(app) returns false. terminate succeeds once and returns
        // false on the second call.
        assertFalse(loader.isEnabled(app));
        assertTrue(loader.terminate());
        assertTrue(loader.isTerminated());
        assertFalse(loader.terminate());
        // While the loader is terminated, enqueue and setDeliveryEnabled throw ConflictException.
        // isEnabled then brings the loader back, and a download succeeds without error.
        assertThrows(ConflictException.class, () -> loader.enqueue(request()));
        assertThrows(ConflictException.class, () -> loader.setDeliveryEnabled(false));
        assertTrue(loader.isEnabled(app));
        assertNull(download().error);
        // A loader name that contains a slash is refused.
        assertThrows(NotFoundException.class, () -> DataLoaderPool.getInstance().getDataLoader("a/b"));
    }
}
