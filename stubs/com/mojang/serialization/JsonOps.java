// Stand-in for DataFixerUpper's JsonOps, written for this project: only what the stand-in game calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** JSON (gson's elements) as a data format. */
public final class JsonOps implements DynamicOps<JsonElement> {

    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
