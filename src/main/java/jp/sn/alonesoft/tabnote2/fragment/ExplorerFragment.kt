package jp.sn.alonesoft.tabnote2.fragment

/**
 * Request code for the text file output request; results carrying it are routed back to that flow.
 */
const val REQUEST_CODE_OUTPUT_TEXT_FILE = 101
