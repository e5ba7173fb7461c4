package com.ralvovo.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/** Shows one kind of decoded barcode: its title, its text and the actions it offers. */
public abstract class ResultHandler {
    private final ParsedResult result;

    protected ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.result = result;
    }

    /** The handler for the parsed result's type; plain text (and any type without its own handler) is text. */
    public static ResultHandler of(Activity activity, Result rawResult) {
        ParsedResult parsed = ResultParser.parseResult(rawResult);
        switch (parsed.getType()) {
            case TEXT:
            default:
                return new TextResultHandler(activity, parsed, rawResult);
        }
    }

    public CharSequence getDisplayContents() { return result.getDisplayResult(); }

    /** The app sets no custom product search. */
    boolean hasCustomProductSearch() { return false; }

    public abstract int getButtonCount();

    public abstract int getButtonText(int index);

    public abstract void handleButtonPress(int index);

    public abstract int getDisplayTitle();
}
