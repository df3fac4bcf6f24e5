package com.zendavio.basebookingapp.configurations;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The distance check for one device type: the maximum distance in metres and what happens in each
 * case the check can fail.
 */
public class DistanceCheckConfig implements Serializable {

    public enum Case {
        PermissionMissing, LocationServiceOff, PositionUnknown, PositionKnownButTooFarAway
    }

    /**
     * None lets the check pass, Question asks the user, Deny reports the failure.
     */
    public enum Consequence {
        None, Question, Deny
    }

    private int maxDistance;

    private HashMap<Case, Consequence> consequences;

    public int getMaxDistance() {
        return maxDistance;
    }

    /**
     * Returns null when no consequence is configured for the case.
     */
    public Consequence getConsequenceForCase(Case caze) {
        return consequences != null ? consequences.get(caze) : null;
    }
}
