/*
 * A process-wide singleton that must be initialized once before any client can be created.
 * initialize validates the optional service ID suffix, registers the application context with
 * ToolsManager, then initializes the RemoteConfigManager named "OptingManager". If a later step
 * fails, it rolls back the earlier ones. serviceSuffix doubles as the initialized flag: null means
 * not initialized, and "" means initialized without a suffix. createClient passes the stored
 * suffix to each new OptingManagerClient and records it in a WeakHashMap, so the registry does not
 * keep clients alive.
 */
package http;

import android.content.Context;

import logging.Logger;
import remoteconfig.RemoteConfigManager;
import tools.ToolsManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.WeakHashMap;

/**
 * 同意・属性値などを管理するサービスを使うためのクラス.<br>
 *
 */
public class OptingManager {
    private static final String TAG = "v";

    /**
     * Clients are kept only as weak keys, and the values are always null.
     */
    private WeakHashMap<OptingManagerClient, Object> clients;
    private static final OptingManager INSTANCE = new OptingManager();

    private String serviceSuffix;

    private OptingManager() {
        this.clients = new WeakHashMap<OptingManagerClient, Object>();
        this.serviceSuffix = null;
    }

    /**
     * 唯一のインスタンスを取得する.
     *
     * @return インスタンス
     */
    public static OptingManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初期化する.<br>
     * 設定の取得に失敗した場合はIOExceptionが発生し、初期化が失敗する.<br>
     *
     * @param serviceIdSuffix サービスIDのサフィックス
     * @throws IOException 設定の取得に失敗した場合
     */
    public void initialize(Context context, String serviceIdSuffix) throws IOException {
        // Holding the lock makes concurrent initialize calls run one at a time. The second call
        // sees the suffix already set and throws IllegalStateException.
        synchronized (this) {
            Logger.getInstance().info(TAG, OptingManager.getVersionInfo());

            if (this.isInitialized()) {
                LogProvider.getLogger().error(TAG, "already initialized");
                throw new IllegalStateException("already initialized");
            }

            // A null or empty suffix is stored as "", which still marks the manager as
            // initialized. A suffix such as "dev" is stored as given, and "dev/x" is rejected.
            if (TextUtils.isEmpty(serviceIdSuffix)) {
                this.serviceSuffix = "";
            } else if (OptingManager.isValidServiceIdSuffix(serviceIdSuffix)) {
                this.serviceSuffix = serviceIdSuffix;
            } else {
                LogProvider.getLogger().error(TAG, "serviceIdSuffix is invalid");
                throw new IllegalArgumentException("serviceIdSuffix is invalid");
            }

            // The suffix is set before registration, so it is reset to null on failure; otherwise
            // the manager would look initialized and a retry would be refused.
            try {
                Context applicationContext = context.getApplicationContext();
                ToolsManager.getInstance().register(applicationContext, "OptingManager");
            } catch (IllegalArgumentException e) {
                this.serviceSuffix = null;
                throw e;
            }

            try {
                RemoteConfigManager
                        .getInstance("OptingManager")
                        .initialize(false, new OptingConfigParser());
            } catch (IOException e) {
                // Undoes the earlier ToolsManager registration and clears the suffix, so a later
                // initialize starts from a clean state.
                ToolsManager.getInstance().unregister("OptingManager");
                this.serviceSuffix = null;
                throw e;
            }
        }
    }

    /**
     * Builds the version line logged at the start of every initialize call, including calls that
     * then fail.
     */
    private static String getVersionInfo() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("OptingManager version: ")
                .append(SdkInfo.getVersion())
                .append(" (Core version:").append(" ")
                .append("1.0.7")
                .append(", RemoteConfig version:")
                .append(" ")
                .append("1.1.7")
                .append(", Tools version:")
                .append(" ")
                .append("1.1.7")
                .append(")");

        return sb.toString();
    }

    private boolean isInitialized() {
        return this.serviceSuffix != null;
    }

    /**
     * The whole string must match, and it may be 1 to 32 characters long. A null argument would
     * throw, but initialize only calls this after TextUtils.isEmpty has ruled out null.
     */
    static boolean isValidServiceIdSuffix(String serviceIdSuffix) {
        return serviceIdSuffix.matches("^[.A-Za-z0-9-_]{1,32}$");
    }

    /**
     * クライアントを作成する.<br>
     *
     * @param config コンポーネント設定
     * @return クライアント
     */
    public OptingClient createClient(OptingManagerConfig config) {
        // The check and the creation happen under the same lock as initialize, so a client always
        // receives a suffix that is already set.
        synchronized (this) {
            if (!this.isInitialized()) {
                LogProvider.getLogger().error(TAG, "OptingManagerClient is not initialized");
                throw new IllegalStateException("OptingManagerClient is not initialized");
            }

            OptingManagerClient client = new OptingManagerClient(config, this.serviceSuffix);
            this.clients.put(client, null);
            return client;
        }
    }
}
