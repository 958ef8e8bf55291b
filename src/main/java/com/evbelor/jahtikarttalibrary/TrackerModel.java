/*
 * Lists tracker models and maps between display names, numeric codes and constants. modelNames
 * covers five of the nine constants.
 */
package com.evbelor.jahtikarttalibrary;

public enum TrackerModel {
    Jahtikartta,
    MTPT,
    MEITRACK_MT90,
    MINIFINDER,
    WATCH_SE,
    TELTONIKA,
    ICAR_IK122,
    JAHTIKARTTA_TEAM,
    MEGASTEK ;

    final static String[] modelNames = {"Meitrack MT90", "Minifinder", "Watch/SE tracker", "Teltonika", "Icar IK122"};

    /**
     * Matches the first four names exactly; any other string, including "Icar IK122", gives
     * ICAR_IK122. A null name throws NullPointerException.
     */
    static public TrackerModel fromModelName(String modelName) {
        TrackerModel trackerModel = ICAR_IK122;
        if (modelName.equals(TrackerModel.modelNames[0])) {
            trackerModel = MEITRACK_MT90;
        } else if (modelName.equals(TrackerModel.modelNames[1])) {
            trackerModel = MINIFINDER;
        } else if (modelName.equals(TrackerModel.modelNames[2])) {
            trackerModel = WATCH_SE;
        } else if (modelName.equals(TrackerModel.modelNames[3])) {
            trackerModel = TELTONIKA;
        }
        return trackerModel;
    }

    static public String[] getModelNames() {
        // Returns the shared array itself, so a caller's changes alter later lookups.
        return TrackerModel.modelNames;
    }

    /**
     * Codes 2 to 5 select names 0 to 3, e.g. 3 gives "Minifinder"; any other code gives "Icar
     * IK122".
     */
    static public String getModelName(int model) {
        String modelName = TrackerModel.modelNames[4];
        switch (model) {
            case 5: modelName = TrackerModel.modelNames[3]; break;
            case 4: modelName = TrackerModel.modelNames[2]; break;
            case 3: modelName = TrackerModel.modelNames[1]; break;
            case 2: modelName = TrackerModel.modelNames[0]; break;
        }
        return modelName;
    }
}
