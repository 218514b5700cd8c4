package com.callaria.gen2;

import dev.architectury.platform.Platform;

import java.util.List;

/**
 * Names for Gen 2 settlements, plus numbered route and area names.
 *
 * <p>The town pool depends on what is installed: without Cobblemon only the base pool is used; with it,
 * the wider list of named places.
 */
public final class Gen2Names {
    private Gen2Names() {}

    /** A numbered route name. */
    public static String route(int discoveryNumber) {
        // The number is used as given; zero or negative values are not rejected.
        return "Route " + discoveryNumber;
    }

    public static String area(int discoveryNumber) {
        return "Area " + discoveryNumber;
    }

    /**
     * Null until the first lookup, then caches whether Cobblemon is loaded for the rest of the
     * run.
     */
    private static Boolean cobblemon;

    private static List<String> towns() {
        if (!cobblemonPresent()) return BASE_TOWNS;
        // With Cobblemon installed, the wider pool of named places is used.
        return ALL_TOWNS;
    }

    private static boolean cobblemonPresent() {
        // Unsynchronized lazy check; two threads racing here both call isModLoaded and store the
        // same answer.
        if (cobblemon == null) cobblemon = Platform.isModLoaded("cobblemon");
        return cobblemon;
    }

    private static final List<String> BASE_TOWNS = List.of(
            "New Bark", "Cherrygrove", "Violet", "Azalea", "Goldenrod", "Ecruteak", "Olivine",
            "Cianwood", "Mahogany", "Blackthorn", "Littleroot", "Oldale", "Petalburg", "Rustboro",
            "Dewford", "Slateport", "Mauville", "Verdanturf", "Fallarbor", "Lavaridge", "Fortree",
            "Lilycove", "Mossdeep", "Sootopolis", "Pacifidlog", "Ever Grande", "Twinleaf", "Sandgem",
            "Jubilife", "Oreburgh", "Floaroma", "Eterna", "Hearthome", "Solaceon", "Veilstone",
            "Pastoria", "Celestic", "Canalave", "Snowpoint", "Sunyshore");

    private static final List<String> ALL_TOWNS = List.of(
            // Kanto
            "Pallet", "Viridian", "Pewter", "Cerulean", "Vermilion", "Lavender", "Celadon",
            "Saffron", "Fuchsia", "Cinnabar",
            // Johto
            "New Bark", "Cherrygrove", "Violet", "Azalea", "Goldenrod", "Ecruteak", "Olivine",
            "Cianwood", "Mahogany", "Blackthorn",
            // Hoenn
            "Littleroot", "Oldale", "Petalburg", "Rustboro", "Dewford", "Slateport", "Mauville",
            "Verdanturf", "Fallarbor", "Lavaridge", "Fortree", "Lilycove", "Mossdeep", "Sootopolis",
            "Ever Grande", "Pacifidlog",
            // Sinnoh
            "Twinleaf", "Sandgem", "Jubilife", "Oreburgh", "Floaroma", "Eterna", "Hearthome",
            "Solaceon", "Veilstone", "Pastoria", "Canalave", "Celestic", "Snowpoint", "Sunyshore",
            "Fight Area", "Survival Area", "Resort Area",
            // Unova
            "Nuvema", "Accumula", "Striaton",
            "Nacrene", "Castelia", "Nimbasa", "Driftveil", "Mistralton", "Icirrus", "Opelucid",
            "Humilau", "Aspertia", "Floccesy", "Virbank", "Lentimas", "Undella", "Black City",
            "White Forest", "Anville", "Lacunosa",
            // Kalos
            "Vaniville", "Aquacorde",
            "Santalune", "Lumiose", "Camphrier", "Ambrette", "Cyllage", "Geosenge", "Coumarine",
            "Shalour", "Laverre", "Dendemille", "Anistar", "Couriway", "Snowbelle", "Kiloude",
            // Alola
            "Iki", "Hau'oli", "Heahea", "Paniola", "Konikoni", "Malie", "Tapu Village",
            "Seafolk Village", "Po Town",
            // Galar
            "Postwick",
            "Wedgehurst", "Motostoke", "Turffield", "Hulbury", "Stow-on-Side", "Circhester",
            "Ballonlea", "Spikemuth", "Hammerlocke", "Wyndon", "Freezington",
            // Hisui
            "Jubilife Village",
            // Paldea
            "Mesagoza", "Cortondo", "Artazon", "Los Platos", "Alfornada",
            "Cascarrafa", "Medali", "Porto Marinada", "Montenevera", "Levincia",
            "Zapapico", "Cabo Poco");

    /** The rare pool: real place names, drawn about one time in {@link #RARE_ONE_IN}. */
    private static final List<String> RARE_TOWNS = List.of(
            // Paraguay
            "Ñemby", "Itauguá", "Areguá", "Ypacaraí", "Ypané", "Itá", "Guarambaré", "Capiatá",
            "Caacupé", "Piribebuy", "Tobatí", "Atyrá", "Caraguatay", "Yaguarón", "Carapeguá",
            "Caapucú", "Acahay", "Ybycuí", "Ybytymí", "Quiindy", "Quyquyhó", "Sapucai",
            "Mbuyapey", "Pirayú", "Paraguarí", "Itapé", "Ñumí", "Mbocayaty", "Yataity", "Caaguazú",
            "Yhú", "Carayaó", "Tembiaporá", "Cambyretá", "Yatytay", "Pirapó", "Itapúa Poty",
            "Yabebyry", "Humaitá", "Tacuaras", "Guazú Cuá", "Yby Yaú", "Choré", "Tacuatí",
            "Guayaibí", "Capiibary", "Yrybucuá", "Curuguaty", "Itanará", "Yasy Cañy", "Ypejhú",
            "Katueté", "Yby Pytã", "Minga Guazú", "Itakyry", "Yguazú", "Ñacunday", "Tavapy");

    private static final int RARE_ONE_IN = 1000;

    /**
     * A manually declared name comes first. Otherwise a seeded hash of the coordinates picks a
     * name, so the same seed and position always propose the same name; the ledger has the last
     * word on what is returned.
     */
    public static String of(long seed, int x, int z) {
        // A manually declared name always wins.
        String declared = Gen2ManualGraph.nameAt(x, z);
        if (declared != null) return declared;

        // Mixes seed and coordinates so neighbouring places do not pick names in a visible pattern.
        long h = seed * -7046029254386353131L + x * 341873128712L + z * 132897987541L;
        // Two xor-shift and multiply rounds spread the input bits so that nearby coordinates land
        // on unrelated indices.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // A second, independent hash decides whether the rare pool is used, so that choice does
        // not follow the town index.
        long rare = rareHash(seed, x, z);
        // About one place in RARE_ONE_IN draws from the rare pool.
        List<String> pool = Math.floorMod(rare, RARE_ONE_IN) == 0 ? RARE_TOWNS : towns();
        // The rare pool is indexed by the rare hash's high bits, since its low bits already chose
        // the pool.
        long index = pool == RARE_TOWNS ? rare >>> 20 : h;
        // The ledger takes the packed position, the pool and the proposed index and returns the
        // name itself.
        return Gen2NameLedger.claim(
                Gen2NameLedger.pack(x, z), pool, Math.floorMod(index, pool.size()));
    }

    private static long rareHash(long seed, int x, int z) {
        // Different multipliers from the town hash keep the two results from moving together for
        // the same inputs.
        long r = seed * -2960836687051489901L + x * -7046029254386353131L + z * -4417276706812531889L;
        r ^= r >>> 32;
        r *= -4658895280553007687L;
        r ^= r >>> 29;
        r *= -7723592293110705685L;
        r ^= r >>> 31;
        return r;
    }
}
