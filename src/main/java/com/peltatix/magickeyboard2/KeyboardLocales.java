/*
 * Defines the keyboard layout entries, each an Accents value built from a label, a words-only
 * flag, a display-name resource, a key layout name, extra letters and a cutoff time, and picks
 * which of them the app offers. The first static block fills layouts, and the second indexes that
 * list by label for findLayout. Static initialisers run in textual order, so the map is filled
 * only after layouts is set. With the flavour strings as written, the shorter list without the X
 * variants is the one used.
 */
package com.peltatix.magickeyboard2;

import com.peltatix.magickeyboard2free.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds references to the keyboard layouts.
 */
public class KeyboardLocales {

    /**
     * Arguments run: label, the words-only flag, a display-name string resource, a key layout name,
     * the extra accented letters for the layout, and the time before which a dictionary file is
     * outdated. The label is the key that findLayout matches on.
     */
    public static final Accents EN_GB = new Accents("en_GB", false, R.string.en_GB, "qwerty", "", 1502788623338L);
    /**
     * Each X variant repeats its base entry's flag, layout name, extra letters and cutoff, and
     * differs only in its label and display-name resource.
     */
    public static final Accents EN_GB_X = new Accents("en_GBX", false, R.string.en_GBX, "qwerty", "", 1502788623338L);
    public static final Accents EN_US = new Accents("en_US", false, R.string.en_US, "qwerty", "", 1502788623338L);
    public static final Accents EN_US_X = new Accents("en_USX", false, R.string.en_USX, "qwerty", "", 1502788623338L);
    /**
     * The English entries above carry a larger cutoff value than this entry and every one after
     * it.
     */
    public static final Accents ES_ES = new Accents("es_ES", false, R.string.es_ES, "qwertyn", "áéíóúüñ", 1300000000000L);
    public static final Accents ES_ES_X = new Accents("es_ESX", false, R.string.es_ESX, "qwertyn", "áéíóúüñ", 1300000000000L);
    public static final Accents IT_IT = new Accents("it_IT", false, R.string.it_IT, "qwerty", "àèéíòóù", 1300000000000L);
    public static final Accents IT_IT_X = new Accents("it_ITX", false, R.string.it_ITX, "qwerty", "àèéíòóù", 1300000000000L);
    public static final Accents FR_FR = new Accents("fr_FR", false, R.string.fr_FR, "azerty", "àâçéèêëîïôœùûü", 1300000000000L);
    public static final Accents FR_FR_X = new Accents("fr_FRX", false, R.string.fr_FRX, "azerty", "àâçéèêëîïôœùûü", 1300000000000L);
    public static final Accents DE_DE = new Accents("de_DE", false, R.string.de_DE, "qwertz", "äöüß", 1300000000000L);
    public static final Accents DE_DE_X = new Accents("de_DEX", false, R.string.de_DEX, "qwertz", "äöüß", 1300000000000L);
    public static final Accents RU_RU = new Accents("ru_RU", false, R.string.ru_RU, "jcuken", "", 1300000000000L);
    public static final Accents RU_RU_X = new Accents("ru_RUX", false, R.string.ru_RUX, "jcuken", "", 1300000000000L);
    public static final Accents HE_IL = new Accents("he_IL", false, R.string.he_IL, "hebrew", "", 1300000000000L);
    public static final Accents PL_PL = new Accents("pl_PL", false, R.string.pl_PL, "qwerty", "ąćęłńóśźż", 1300000000000L);
    public static final Accents CS_CZ = new Accents("cs_CZ", false, R.string.cs_CZ, "qwerty", "áčďéěëíňóöřšťúůüýž", 1300000000000L);

    // Scandinavian/Norwegian Accents
    public static final Accents SV_SE = new Accents("sv_SE", false, R.string.sv_SE, "qwertyaao",  "äåö", 1300000000000L);
    public static final Accents DA_DK = new Accents("da_DK", false, R.string.da_DK, "qwertyaeo",  "åæø", 1300000000000L);
    public static final Accents NB_NO = new Accents("nb_NO", false, R.string.nb_NO, "qwertyaeo",  "åæø", 1300000000000L);

    /**
     * The only entry whose words-only flag is true.
     */
    public static final Accents TR_TR = new Accents("tr_TR", true, R.string.tr_TR, "qwertygu", "çğıöşü", 1300000000000L);

    /**
     * Built by Arrays.asList, so the list has a fixed size: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<Accents> layouts;

    static {
        // The flavour check is compiled in as a constant: only the pro flavour gets the extra layouts
        if ("free".equals("pro")) {
            // Pro branch: 21 entries, including every X variant.
            layouts = Arrays.asList(
                    EN_GB,
                    EN_GB_X,
                    EN_US,
                    EN_US_X,
                    ES_ES,
                    ES_ES_X,
                    IT_IT,
                    IT_IT_X,
                    FR_FR,
                    FR_FR_X,
                    DE_DE,
                    DE_DE_X,
                    RU_RU,
                    RU_RU_X,
                    HE_IL,
                    PL_PL,
                    CS_CZ,
                    SV_SE,
                    DA_DK,
                    NB_NO,
                    TR_TR
            );
        } else {
            // Taken because "free".equals("pro") is false. It holds 14 entries and no X variant,
            // so findLayout("en_GBX") returns null here.
            layouts = Arrays.asList(
                    EN_GB,
                    EN_US,
                    ES_ES,
                    IT_IT,
                    FR_FR,
                    DE_DE,
                    RU_RU,
                    HE_IL,
                    PL_PL,
                    CS_CZ,
                    SV_SE,
                    DA_DK,
                    NB_NO,
                    TR_TR
            );
        }
    }

    /**
     * Declared after the layouts block and before the block that fills it. Moving it below that
     * block would leave it null when put is called.
     */
    private static final Map<String, Accents> layoutsByName = new HashMap<>();

    static {
        for (Accents layout : layouts) {
            // A repeated label would replace the earlier entry, so the last one wins; the labels
            // in both lists are all distinct.
            layoutsByName.put(layout.label, layout);
        }
    }

    /**
     * Returns null for a label not in the active list, and also for a null label, because the map
     * never holds a null key.
     */
    public static Accents findLayout(String label) {
        return layoutsByName.get(label);
    }
}
