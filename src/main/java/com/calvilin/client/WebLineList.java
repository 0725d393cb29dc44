/*
 * Validates and holds a revisioned list of at most 10 fallback host names, and decides whether an
 * incoming list may replace a stored one.
 */
package com.calvilin.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class WebLineList {
    final long revision;
    final List<String> hosts;

    WebLineList(long revision, List<String> hosts) throws IOException {
        if (revision <= 0 || hosts == null || hosts.size() > 10) throw new IOException("Invalid line list");
        Set<String> unique = new LinkedHashSet<>();
        for (String host : hosts) {
            // Duplicates throw rather than being dropped, as does a name equal to HOST.
            if (host == null || host.length() > 253 || host.equals(StorefrontTunnel.HOST)
                    || !unique.add(host)) throw new IOException("Invalid line");
            // The -1 limit keeps empty labels, so "a..com" fails the label pattern and "shop.com."
            // fails the TLD check.
            String[] labels = host.split("\\.", -1);
            String tld = labels[labels.length - 1];
            if (labels.length < 2 || !tld.matches("[a-z]{2,63}")
                    || Arrays.asList(
                    "local", "test", "localhost", "invalid", "example", "internal", "onion", "arpa",
                    "alt", "home", "lan", "corp", "intranet", "private", "localnet", "localdomain",
                    "i2p").contains(tld)) throw new IOException("Invalid DNS name");
            for (String label : labels) {
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))
                    throw new IOException("Invalid DNS label");
            }
        }
        this.revision = revision;
        this.hosts = Collections.unmodifiableList(new ArrayList<>(unique));
    }

    /**
     * A higher revision always wins; an equal one is accepted only with identical hosts in the
     * same order, so stored 5 accepts 5 unchanged but rejects 4.
     */
    boolean accepts(WebLineList incoming) {
        return incoming.revision > revision
                || (incoming.revision == revision && hosts.equals(incoming.hosts));
    }
}
