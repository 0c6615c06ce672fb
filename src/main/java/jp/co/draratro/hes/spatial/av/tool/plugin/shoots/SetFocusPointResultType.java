package jp.co.draratro.hes.spatial.av.tool.plugin.shoots;

/**
 * Result code of setting the focus point.
 */
public enum SetFocusPointResultType {
   /** success */
   SUCCESS,
   /** not supported */
   NOT_SUPPORTED,
   /** failure */
   FAILURE,
}
