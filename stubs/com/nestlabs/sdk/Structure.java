// Stand-in for the Nest cloud SDK: one home (structure) of the Nest account.
package com.nestlabs.sdk;

public class Structure {
    public Structure(String structureId, String name) {
    }
}
