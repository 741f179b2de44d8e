// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text, lang;

    OfflineRecognizerResult(String text, String lang) {
        this.text = text;
        this.lang = lang;
    }

    public String getText() { return text; }

    public String getLang() { return lang; }

    public String getEmotion() { return ""; }

    public String getEvent() { return ""; }
}
