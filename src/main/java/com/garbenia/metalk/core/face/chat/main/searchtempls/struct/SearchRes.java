package com.garbenia.metalk.core.face.chat.main.searchtempls.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Templates found for the text in the chat input: names to show and, at the same index, the text
 * that a tap puts into the input.
 */
public class SearchRes {
    public List<String> templsName = new ArrayList<>();
    public List<String> templsText = new ArrayList<>();
}
