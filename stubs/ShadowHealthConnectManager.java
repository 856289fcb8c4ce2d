// Stand-in for the device's Health Connect service under Robolectric: makes it present, keeps the
// records inserted through the real client in memory, reads and aggregates them.
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.health.connect.*;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.*;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.units.*;
import android.os.OutcomeReceiver;
import android.os.ext.SdkExtensions;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.DoubleStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.*;

@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {

    private static final List<Record> store = new ArrayList<>();
    private static Application storeOwner;

    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        for (Record record : records) record.getMetadata().setId(UUID.randomUUID().toString());
        store().addAll(records);
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        List<T> found = recordsIn(request.getRecordType(),
                ((ReadRecordsRequestUsingFilters<T>) request).getTimeRangeFilter());
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(found, -1)));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            TimeRangeFilter range = request.getTimeRangeFilter();
            double[] values = (type == StepsRecord.STEPS_COUNT_TOTAL
                    ? values(StepsRecord.class, range, r -> DoubleStream.of(r.getCount()))
                    : type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
                    ? values(ActiveCaloriesBurnedRecord.class, range, r -> DoubleStream.of(r.getEnergy().getInCalories()))
                    : type == DistanceRecord.DISTANCE_TOTAL
                    ? values(DistanceRecord.class, range, r -> DoubleStream.of(r.getDistance().getInMeters()))
                    : values(HeartRateRecord.class, range, r -> r.getSamples().stream()
                            .mapToDouble(HeartRateRecord.HeartRateSample::getBeatsPerMinute))).toArray();
            // A type with no data is left out of the response.
            if (values.length == 0) continue;
            DoubleSummaryStatistics stats = DoubleStream.of(values).summaryStatistics();
            Object value = type == HeartRateRecord.BPM_AVG ? Math.round(stats.getAverage())
                    : type == HeartRateRecord.BPM_MAX ? (long) stats.getMax()
                    : type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ? Energy.fromCalories(stats.getSum())
                    : type == DistanceRecord.DISTANCE_TOTAL ? Length.fromMeters(stats.getSum())
                    : (Object) (long) stats.getSum();
            results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(value).setDataOrigins(List.of()));
        }
        executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
    }

    private static <R extends Record> DoubleStream values(Class<R> type, TimeRangeFilter range,
            Function<R, DoubleStream> values) {
        return recordsIn(type, range).stream().flatMapToDouble(values);
    }

    /** One fresh store per test: Robolectric gives each test a new Application. */
    private static synchronized List<Record> store() {
        if (storeOwner != RuntimeEnvironment.getApplication()) {
            storeOwner = RuntimeEnvironment.getApplication();
            store.clear();
        }
        return store;
    }

    /** The records of one type whose time, or start time, falls in [start, end). */
    private static synchronized <T extends Record> List<T> recordsIn(Class<T> type, TimeRangeFilter filter) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
        List<T> found = new ArrayList<>();
        for (Record record : store()) {
            Instant time = record instanceof InstantRecord instant ? instant.getTime()
                    : ((IntervalRecord) record).getStartTime();
            if (type.isInstance(record) && !time.isBefore(range.getStartTime()) && time.isBefore(range.getEndTime())) {
                found.add(type.cast(record));
            }
        }
        return found;
    }

    /** Registers the "healthconnect" service in every sandbox. */
    @Implements(value = HealthServicesInitializer.class, minSdk = 34, isInAndroidSdk = false)
    public static class ShadowInitializer {
        @Implementation
        protected static void registerServiceWrappers() {
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                    ReflectionHelpers.createNullProxy(IHealthConnectService.class));
            reflector(Initializer.class).registerServiceWrappers();
        }

        @ForType(HealthServicesInitializer.class)
        interface Initializer {
            @Static
            @Direct
            void registerServiceWrappers();
        }
    }

    /** Android 15's SDK extension level: the client reads skin temperature from it on. */
    @Implements(value = SdkExtensions.class, minSdk = 30)
    public static class ShadowExtensions {
        @Implementation
        protected static int getExtensionVersion(int sdk) {
            return 13;
        }
    }
}
