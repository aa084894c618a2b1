/*
 * Collects an event's form fields in a builder and freezes a copy of them into an item that is
 * read back as a plain map.
 */
package com.galnotra.sdk.logger;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One reported event: its name, its arguments and the fields added by the listener.
 */
public class LogItem {
    private final Map<String, String> mParams;

    private LogItem(Map<String, String> params) {
        mParams = params;
    }

    /**
     * The form fields posted for this event.
     */
    public Map<String, String> getParams() {
        return mParams;
    }

    public static final class Builder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public Builder setEvent(String eventName) {
            mParams.put("event", eventName);
            return this;
        }

        public Builder setArgs(List<String> args) {
            // The list is stored as JSON array text, so the args a and b become the field value
            // ["a","b"].
            mParams.put("args", new JSONArray(args).toString());
            return this;
        }

        public Builder addParams(Map<String, String> params) {
            if (params != null) {
                // Later puts win: a map holding "event" or "args" replaces the values set before
                // it.
                mParams.putAll(params);
            }
            return this;
        }

        public LogItem build() {
            // Copying the map keeps the built item unchanged if the builder is modified
            // afterwards.
            return new LogItem(new HashMap<String, String>(mParams));
        }
    }
}
