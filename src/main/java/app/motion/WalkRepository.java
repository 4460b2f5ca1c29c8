/*
 * Persists walk data as JSON text in one private SharedPreferences file: the active walk under one
 * key, the completed walks as an array, newest first and capped at 100, plus running totals and a
 * service flag. getInstance hands out one shared repository per process. Reads recover from bad
 * data, loadActiveWalk with null and loadCompletedWalks with an empty list, while the save methods
 * rethrow failures unchecked. Every write goes through apply(), which updates memory at once and
 * writes to disk in the background.
 */
package app.motion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import ranges.IndexRange;
import ranges.Progression;
import ranges.ProgressionIterator;

import kotlin.jvm.internal.Intrinsics;

import support.RepositoryLock;

public final class WalkRepository {

    /**
     * Monitor held only while the first instance is created.
     */
    public static final RepositoryLock sharedLock = new RepositoryLock(13);

    /**
     * Volatile so a thread taking the unlocked fast path sees a fully constructed repository.
     */
    public static volatile WalkRepository instance;

    public final SharedPreferences prefs;

    /**
     * The one process-wide repository, made once from the application context under sharedLock.
     */
    public static WalkRepository getInstance(Context context) {
        WalkRepository repository = instance;
        if (repository == null) {
            synchronized (sharedLock) {
                // Checked again under the lock because another thread may have created it while
                // this one waited.
                repository = instance;
                if (repository == null) {
                    // Only the preferences are kept; the given context itself is not stored.
                    repository = new WalkRepository(context.getApplicationContext());
                    instance = repository;
                }
            }
        }
        return repository;
    }

    public WalkRepository(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("walk_tracker_prefs", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(
                preferences,
                "getSharedPreferences(...)"
        );
        prefs = preferences;
    }

    /**
     * Every field but environment is required: a missing one makes the getter throw JSONException,
     * while an unknown environment name falls back to CITY.
     */
    public static CompletedWalk parseCompletedWalk(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("id");
        Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
        long startTime = jsonObject.getLong("startTime");
        long endTime = jsonObject.getLong("endTime");
        Environment environment;
        try {
            String environmentName = jsonObject.getString("environment");
            Intrinsics.checkNotNullExpressionValue(environmentName, "getString(...)");
            environment = Environment.valueOf(environmentName);
        } catch (Exception unused) {
            environment = Environment.CITY;
        }
        return new CompletedWalk(
                id,
                startTime,
                endTime,
                environment,
                jsonObject.getInt("stepCount"),
                jsonObject.getLong("durationSeconds")
        );
    }

    /**
     * Returns null when nothing is saved or when any required field or the environment name fails
     * to parse, with no CITY fallback here; totalPausedMs, pausedAt and isPaused are optional.
     */
    public final ActiveWalk loadActiveWalk() {
        String value = prefs.getString("active_walk", null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(value);
            long startTime = jsonObject.getLong("startTime");
            String environmentName = jsonObject.getString("environment");
            Intrinsics.checkNotNullExpressionValue(environmentName, "getString(...)");
            Environment environment = Environment.valueOf(environmentName);
            int stepCount = jsonObject.getInt("stepCount");
            long lastStepTime = jsonObject.getLong("lastStepTime");
            long totalPausedMs = jsonObject.optLong("totalPausedMs", 0);
            // isNull is true for a missing key and for JSON null, so both load as a null pausedAt.
            Long pausedAt = jsonObject.isNull("pausedAt") ? null : Long.valueOf(jsonObject.optLong("pausedAt"));
            boolean isPaused = jsonObject.optBoolean("isPaused", false);

            return new ActiveWalk(startTime, environment, stepCount, lastStepTime, totalPausedMs, pausedAt, isPaused);
        } catch (Exception unused) {
            return null;
        }
    }

    public final List<CompletedWalk> loadCompletedWalks() {
        String json = prefs.getString("completed_walks", "[]");
        try {
            JSONArray jsonArray = new JSONArray(json != null ? json : "[]");
            int length = jsonArray.length();
            Progression indices;
            if (length <= Integer.MIN_VALUE) {
                indices = IndexRange.EMPTY;
            } else {
                // Indices 0 to length-1 with step 1; a length of 3 yields 0, 1 and 2.
                indices = new IndexRange(0, length - 1, 1);
            }
            ArrayList resultList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            ProgressionIterator currentRange = indices.iterator();
            while (currentRange.hasMore) {
                int current = currentRange.nextValue;
                // The iterator is advanced by hand: on the final index hasMore is cleared so this
                // is the last pass, otherwise nextValue moves one step.
                if (current == currentRange.finalValue) {
                    if (!currentRange.hasMore) {
                        throw new NoSuchElementException();
                    }
                    currentRange.hasMore = false;
                } else {
                    currentRange.nextValue = currentRange.step + current;
                }
                JSONObject walkJSON = jsonArray.getJSONObject(current);
                Intrinsics.checkNotNullExpressionValue(walkJSON, "getJSONObject(...)");
                resultList.add(parseCompletedWalk(walkJSON));
            }
            return resultList;
        } catch (Exception unused) {
            // One malformed entry discards the whole list; saveCompletedWalk then starts from this
            // empty list and rewrites the array with only the new walk.
            return CollectionsKt.emptyList();
        }
    }

    public final void saveActiveWalk(ActiveWalk activeWalk) {
        try {
            Intrinsics.checkNotNullParameter(activeWalk, "walk");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("startTime", activeWalk.startTime);
            jsonObject.put("environment", activeWalk.environment.name());
            jsonObject.put("stepCount", activeWalk.stepCount);
            jsonObject.put("lastStepTime", activeWalk.lastStepTime);
            jsonObject.put("totalPausedMs", activeWalk.totalPausedMs);
            // A null pause is written as JSON null so loadActiveWalk's isNull check restores it as
            // null.
            jsonObject.put("pausedAt", activeWalk.pausedAt != null ? activeWalk.pausedAt : JSONObject.NULL);
            jsonObject.put("isPaused", activeWalk.isPaused);

            prefs.edit().putString("active_walk", jsonObject.toString()).apply();
        } catch (Throwable thrown) {
            // JSONException from put is rethrown as is, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Stores the newest walk first, keeps at most 100 and updates the running totals.
    public final void saveCompletedWalk(CompletedWalk completedWalk) {
        try {
            // Copied into an ArrayList because the empty list returned on failure is read-only.
            ArrayList<CompletedWalk> updatedWalks = new ArrayList<>(loadCompletedWalks());
            updatedWalks.add(0, completedWalk);
            // Newest first, so the cap drops the oldest: 100 stored plus one new keeps the new one
            // and the 99 newest old ones.
            List<CompletedWalk> walks = CollectionsKt.take(updatedWalks, 100);

            JSONArray jsonArray = new JSONArray();
            for (CompletedWalk walk : walks) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", walk.id);
                jsonObject.put("startTime", walk.startTime);
                jsonObject.put("endTime", walk.endTime);
                jsonObject.put("environment", walk.environment.name());
                jsonObject.put("stepCount", walk.stepCount);
                jsonObject.put("durationSeconds", walk.durationSeconds);
                jsonArray.put(jsonObject);
            }
            SharedPreferences sharedPreferences = prefs;
            // Totals are read and incremented, not derived from the list, so they keep counting
            // walks that the 100 cap dropped; all four keys go in one edit.
            sharedPreferences.edit()
                    .putString("completed_walks", jsonArray.toString())
                    .putLong(
                            "total_steps",
                            sharedPreferences.getLong("total_steps", 0) + completedWalk.stepCount
                    )
                    .putInt(
                            "total_walks",
                            sharedPreferences.getInt("total_walks", 0) + 1
                    )
                    .putLong(
                            "total_duration",
                            sharedPreferences.getLong("total_duration", 0) + completedWalk.durationSeconds
                    )
                    .apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void setServiceEnabled(boolean enabled) {
        prefs.edit().putBoolean("service_enabled", enabled).apply();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
