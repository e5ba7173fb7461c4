// Stand-in for the Nest cloud SDK: one home (structure) of the Nest account.
package com.nestlabs.sdk;

public class Structure {
    private final String structureId;
    private final String name;

    public Structure(String structureId, String name) {
        this.structureId = structureId;
        this.name = name;
    }

    public String getStructureId() {
        return structureId;
    }

    public String getName() {
        return name;
    }
}
