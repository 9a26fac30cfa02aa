/*
 * Single-operation contract that syncs archive routes for a form and number to the default archive
 * database.
 */
package kd.bos.archive.api.service;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@ScriptDeprecated
public interface ArchiveRouteApi {


    /**
     * 更新所有单据类型, 全部使用默认归档库
     */
    void syncArchiveRoute(String formId, String number);

}
