/*
 * Keeps one adapter per canonical name in a concurrent map, so threads may register and look up at
 * the same time; registering another adapter under a name already taken replaces the earlier one.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered network adapters by canonical name.
 */
public final class AdapterPool {
    private final Map<String, NetworkAdapter> adapters = new ConcurrentHashMap<>();

    public final void register(NetworkAdapter adapter) {
        adapters.put(adapter.getCanonicalName(), adapter);
    }

    @Nullable
    public final NetworkAdapter getAdapter(String name) {
        return adapters.get(name);
    }
}
