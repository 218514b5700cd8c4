package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Town names: one per town, never shared, recalled for the same town. */
class Gen2NameLedgerTest {
    private static final List<String> POOL = List.of("Ash", "Birch", "Cedar");

    @Test
    void eachTownKeepsOneNameAndNoTwoShareOne() {
        // The ledger is static, so earlier claims would otherwise take names from this test.
        Gen2NameLedger.clear();
        assertEquals("Ash", Gen2NameLedger.claim(Gen2NameLedger.pack(0, 0), POOL, 0));
        // The same town keeps Ash even when it prefers another index.
        assertEquals("Ash", Gen2NameLedger.claim(Gen2NameLedger.pack(0, 0), POOL, 2));
        // A taken name passes to the next free one, wrapping round the pool.
        assertEquals("Birch", Gen2NameLedger.claim(Gen2NameLedger.pack(500, 0), POOL, 0));
        // With Ash and Birch taken, a negative preference still lands on the last free name.
        assertEquals("Cedar", Gen2NameLedger.claim(Gen2NameLedger.pack(0, 500), POOL, -3));
        // With the pool spent, the preferred name takes the lowest free number.
        assertEquals("Birch 2", Gen2NameLedger.claim(Gen2NameLedger.pack(500, 500), POOL, 1));
        // An empty pool falls back to "Town".
        assertEquals("Town", Gen2NameLedger.claim(Gen2NameLedger.pack(900, 900), List.of(), 0));
    }
}
