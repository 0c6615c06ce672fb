/*
 * Connects Flutter's Dart side to ActionLogManager and OptingManagerWrapper through two method
 * channels, "csx_action_log" and "csx_opting_manager". Action-log calls are answered synchronously
 * inside the handler. Opting calls that need an agreementId run on a coroutine scope backed by
 * Dispatchers.IO and post their reply back on the main thread. onAttachedToEngine must run first,
 * because it sets the context, scope and channels that every handler reads. onDetachedFromEngine
 * unregisters both handlers and cancels the scope.
 */
package app.actionlog

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plugin is itself the handler for the action-log channel. The opting channel is served by the
 * inner OptingCallHandler, which shares the same context and scope.
 */
class CsxActionLogPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var actionLogChannel: MethodChannel
    private lateinit var optingManagerChannel: MethodChannel
    /**
     * Holds the application context, not an activity. Reading it before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    private val actionLog = ActionLogManager()
    private val optingManager = OptingManagerWrapper()
    /**
     * Rebuilt on every attach, so code must read the current value rather than keep a reference to
     * an older scope.
     */
    private lateinit var scope: CoroutineScope

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Replace any existing scope so repeated attachment cannot leak or reuse cancelled SupervisorJob.
        if (::scope.isInitialized) {
            if (scope.isActive) scope.cancel()
        }
        // SupervisorJob keeps one failing launch from cancelling its siblings. Dispatchers.IO lets
        // the opting manager's work block without holding up the main thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        context = binding.applicationContext

        // The channel name must match the name the Dart code uses, or its calls never arrive here.
        actionLogChannel = MethodChannel(binding.binaryMessenger, "csx_action_log")
        actionLogChannel.setMethodCallHandler(this)

        optingManagerChannel = MethodChannel(binding.binaryMessenger, "csx_opting_manager")
        optingManagerChannel.setMethodCallHandler(OptingCallHandler())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Assumes onAttachedToEngine already ran, since the lateinit channels would throw if it
        // had not.
        actionLogChannel.setMethodCallHandler(null)
        optingManagerChannel.setMethodCallHandler(null)
        if (::scope.isInitialized) {
            // Cancels any opting launches still in flight. A reply block that has already been
            // entered still completes, because it runs under NonCancellable.
            scope.cancel()
        }
    }

    /**
     * Flutter calls this on the platform main thread, so each actionLog call here holds that
     * thread until it returns.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // A missing or non-map argument becomes an empty map, so the manager decides how
                // to treat absent keys.
                val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                // A non-null return means failure, and its message is passed back to Dart under
                // the code INIT_FAILED.
                val errorMessage = actionLog.initialize(context, arguments)
                if (errorMessage != null) {
                    result.error("INIT_FAILED", errorMessage, null)
                } else {
                    result.success(null)
                }
            }
            "terminate" -> {
                actionLog.terminate()
                result.success(null)
            }
            "setServiceInfo" -> {
                val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                actionLog.setServiceInfo(arguments)
                result.success(null)
            }
            "send" -> {
                val data = call.arguments as? Map<String, Any?> ?: emptyMap()
                actionLog.sendEvent(data)
                result.success(null)
            }
            "purge" -> {
                actionLog.purge()
                result.success(null)
            }
            "getClientId" -> {
                // Passed straight to the codec, so the value must be a type the standard message
                // codec can encode.
                result.success(actionLog.getClientId())
            }
            "setDryRun" -> {
                // A missing or null "enabled" key turns dry run off.
                val isEnabled = call.argument<Boolean>("enabled") ?: false
                actionLog.setDryRun(isEnabled)
                result.success(null)
            }
            "optOut" -> {
                actionLog.optOut()
                result.success(null)
            }
            "optIn" -> {
                actionLog.optIn()
                result.success(null)
            }
            "isOptOut" -> {
                result.success(actionLog.isOptedOut())
            }
            else -> {
                // Any method name not listed here reports notImplemented, so Dart sees a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Declared inner so it reads the outer plugin's current scope, context and optingManager on
     * each call.
     */
    private inner class OptingCallHandler : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initialize" -> {
                    val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                    val errorMessage = optingManager.initialize(context, arguments)
                    if (errorMessage != null) {
                        result.error("INIT_FAILED", errorMessage, null)
                    } else {
                        result.success(null)
                    }
                }
                "getAgreementInfo" -> {
                    // The handler returns at once and the reply comes later from the coroutine.
                    // Every path inside calls result exactly once.
                    scope.launch {
                        try {
                            // Trimming means an id of only spaces, such as "   ", becomes "" and
                            // is rejected as missing.
                            val agreementId = call.argument<String>("agreementId")?.trim()
                            if (agreementId.isNullOrEmpty()) {
                                // Replies go to the main thread and are delivered even if the scope is cancelled.
                                withContext(NonCancellable + Dispatchers.Main) {
                                    result.error("INVALID_ARGUMENT", "Missing agreementId", null)
                                }
                                return@launch
                            }
                            val data = optingManager.getAgreementInfo(agreementId)
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.success(data)
                            }
                        } catch (error: TimeoutException) {
                            // getAgreementInfo timed out — report a stable redacted error.
                            Log.e(TAG, "getAgreementInfo timed out: ${error.javaClass.simpleName}")
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.error("GET_AGREEMENT_INFO_TIMEOUT", "getAgreementInfo timed out", null)
                            }
                        } catch (error: Exception) {
                            // Unexpected failure — log only the exception type.
                            Log.e(TAG, "getAgreementInfo failed: ${error.javaClass.simpleName}")
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.error("GET_AGREEMENT_INFO_FAILED", "getAgreementInfo failed", null)
                            }
                        }
                    }
                }
                "agree" -> {
                    scope.launch {
                        try {
                            val agreementId = call.argument<String>("agreementId")?.trim()
                            if (agreementId.isNullOrEmpty()) {
                                withContext(NonCancellable + Dispatchers.Main) {
                                    result.error("INVALID_ARGUMENT", "Missing agreementId", null)
                                }
                                return@launch
                            }
                            // Copies the whole argument map so the original call arguments stay
                            // untouched.
                            val arguments = (call.arguments as? Map<String, Any?> ?: emptyMap())
                                .toMutableMap()
                            // Overwrites the raw id with the trimmed one, so " a1 " reaches the
                            // manager as "a1".
                            arguments["agreementId"] = agreementId
                            val data = optingManager.agree(arguments)
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.success(data)
                            }
                        } catch (error: Exception) {
                            // Only the exception class name is logged, and Dart gets a fixed
                            // message, not the exception text.
                            Log.e(TAG, "agree failed: ${error.javaClass.simpleName}")
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.error("AGREE_FAILED", "Agreement registration failed", null)
                            }
                        }
                    }
                }
                "disagree" -> {
                    scope.launch {
                        try {
                            val agreementId = call.argument<String>("agreementId")?.trim()
                            if (agreementId.isNullOrEmpty()) {
                                withContext(NonCancellable + Dispatchers.Main) {
                                    result.error("INVALID_ARGUMENT", "Missing agreementId", null)
                                }
                                return@launch
                            }
                            val arguments = (call.arguments as? Map<String, Any?> ?: emptyMap())
                                .toMutableMap()
                            arguments["agreementId"] = agreementId
                            // Follows the same validate, copy and reply steps as agree, with its
                            // own error code.
                            val data = optingManager.disagree(arguments)
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.success(data)
                            }
                        } catch (error: Exception) {
                            Log.e(TAG, "disagree failed: ${error.javaClass.simpleName}")
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.error("DISAGREE_FAILED", "Disagreement registration failed", null)
                            }
                        }
                    }
                }
                "cancel" -> {
                    // Runs synchronously on the calling thread and does not go through the scope,
                    // so detaching does not cancel it.
                    optingManager.cancel()
                    result.success(null)
                }
                "updateMatchingInfo" -> {
                    scope.launch {
                        try {
                            val agreementId = call.argument<String>("agreementId")?.trim()
                            if (agreementId.isNullOrEmpty()) {
                                withContext(NonCancellable + Dispatchers.Main) {
                                    result.error("INVALID_ARGUMENT", "Missing agreementId", null)
                                }
                                return@launch
                            }
                            val arguments = (call.arguments as? Map<String, Any?> ?: emptyMap())
                                .toMutableMap()
                            arguments["agreementId"] = agreementId
                            // Follows the same validate, copy and reply steps as agree, with its
                            // own error code.
                            val data = optingManager.updateMatchingInfo(arguments)
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.success(data)
                            }
                        } catch (error: Exception) {
                            Log.e(TAG, "updateMatchingInfo failed: ${error.javaClass.simpleName}")
                            withContext(NonCancellable + Dispatchers.Main) {
                                result.error("UPDATE_MATCHING_INFO_FAILED", "updateMatchingInfo failed", null)
                            }
                        }
                    }
                }
                else -> {
                    // Unknown opting methods report notImplemented in the same way as the
                    // action-log channel.
                    result.notImplemented()
                }
            }
        }
    }

    companion object {
        /**
         * Tag used by every Log.e call in the opting handler.
         */
        private const val TAG = "CsxActionLogPlugin"
    }
}
