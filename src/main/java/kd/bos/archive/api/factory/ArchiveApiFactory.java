/*
 * Static entry point that hands out the archive service interfaces: each getter delegates to its
 * implementation class's static get() and returns it typed as the interface, so callers depend
 * only on the service contracts. Whether a getter gives back a shared instance or a fresh one is
 * decided inside that implementation's get(), not here.
 */
package kd.bos.archive.api.factory;

import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.archive.api.service.ArchiveMcApi;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.api.service.ArchiveRouteApi;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.api.service.ArchiveScheduleApi;
import kd.bos.archive.api.service.impl.ArchiveDatabaseApiImpl;
import kd.bos.archive.api.service.impl.ArchiveMcApiImpl;
import kd.bos.archive.api.service.impl.ArchiveResultApiImpl;
import kd.bos.archive.api.service.impl.ArchiveRouteApiImpl;
import kd.bos.archive.api.service.impl.ArchiveRuleApiImpl;
import kd.bos.archive.api.service.impl.ArchiveScheduleApiImpl;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 归档 api 工厂类
 *
 */
@SdkPublic
@ScriptDeprecated
public class ArchiveApiFactory {
    public static ArchiveMcApi getMCServiceApi() {
        return ArchiveMcApiImpl.get();
    }

    public static ArchiveDatabaseApi getArchiveDatabaseApi() {
        return ArchiveDatabaseApiImpl.get();
    }

    public static ArchiveRuleApi getArchiveRuleApi() {
        return ArchiveRuleApiImpl.get();
    }

    public static ArchiveScheduleApi getArchiveScheduleApi() {
        return ArchiveScheduleApiImpl.get();
    }

    public static ArchiveResultApi getArchiveResultApi() {
        return ArchiveResultApiImpl.get();
    }

    public static ArchiveRouteApi getArchiveRouteApi() {
        return ArchiveRouteApiImpl.get();
    }

    /**
     * The private constructor keeps the class purely static, so no instance can be created from
     * outside.
     */
    private ArchiveApiFactory() {
    }
}
