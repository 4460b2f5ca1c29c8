/*
 * Immutable record of a finished walk, kept in the completed-walks history. The five-argument
 * constructor draws a random UUID string as id, while the full constructor takes one read back
 * from storage. equals and hashCode include the id, so two walks with the same times and steps but
 * different ids are unequal.
 */
package app.motion;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class CompletedWalk {

    public final String id;

    public final long startTime;

    public final long endTime;

    public final Environment environment;

    public final int stepCount;

    /**
     * Stored as given; it is not recomputed from endTime minus startTime, so it can differ from
     * that span.
     */
    public final long durationSeconds;

    /**
     * Used when loading saved walks so the stored id is kept.
     */
    public CompletedWalk(String id, long startTime, long endTime, Environment environment, int stepCount, long durationSeconds) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(environment, "environment");
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.environment = environment;
        this.stepCount = stepCount;
        this.durationSeconds = durationSeconds;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedWalk completedWalk)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, completedWalk.id)) {
            return false;
        }
        if (this.startTime != completedWalk.startTime) {
            return false;
        }
        if (this.endTime != completedWalk.endTime) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough.
        if (this.environment != completedWalk.environment) {
            return false;
        }
        if (this.stepCount != completedWalk.stepCount) {
            return false;
        }
        return this.durationSeconds == completedWalk.durationSeconds;
    }

    public final int hashCode() {
        return Long.hashCode(this.durationSeconds) + ((Integer.hashCode(this.stepCount) + ((this.environment.hashCode() + ((Long.hashCode(this.endTime) + ((Long.hashCode(this.startTime) + (this.id.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("CompletedWalk(id=");
        sb.append(id);
        sb.append(", startTime=");
        sb.append(startTime);
        sb.append(", endTime=");
        sb.append(endTime);
        sb.append(", environment=");
        sb.append(environment);
        sb.append(", stepCount=");
        sb.append(stepCount);
        sb.append(", durationSeconds=");
        sb.append(durationSeconds);
        sb.append(")");
        return sb.toString();
    }

    public CompletedWalk(long startTime, long endTime, Environment environment, int stepCount, long durationSeconds) {
        // A fresh random id for every new walk; collisions are vanishingly unlikely.
        this(UUID.randomUUID().toString(), startTime, endTime, environment, stepCount, durationSeconds);
    }
}
