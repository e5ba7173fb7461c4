// Stand-in for the Nest cloud SDK: listeners of data updates.
package com.nestlabs.sdk;

import java.util.ArrayList;

public interface NestListener {
    interface StructureListener extends NestListener {
        void onUpdate(ArrayList<Structure> structures);
    }
}
