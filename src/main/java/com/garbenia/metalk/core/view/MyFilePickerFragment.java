/*
 * Empty class with no members; only its type name exists.
 */
package com.garbenia.metalk.core.view;

public class MyFilePickerFragment {
}
