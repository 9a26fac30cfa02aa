/*
 * Starts and stops the archive scheduling work as a framework lifecycle service. start does
 * anything only when archiving is enabled and the started flag flips from false to true, so repeat
 * calls are ignored until stop clears the flag. It first wires per-account enable changes into
 * ArchiveParameters. It then starts the account config service with a callback that, on nodes
 * deploying the running app, registers result and change-task listeners and starts ArchiveService.
 * stop stops both services.
 */
package kd.bos.archive.schedule;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.config.AccountArchiveConfigService;
import kd.bos.archive.config.AccountArchiveEnableChangedNotifier;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.util.Apps;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScheduleServiceStarter implements Service {
	private static final String SIMPLE_NAME = ScheduleServiceStarter.class.getSimpleName();
	private static final Log log = LogFactory.getLog(ScheduleServiceStarter.class);
	private AtomicBoolean started = new AtomicBoolean();

	@Override
	public String getName() {
		return SIMPLE_NAME;
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public void start() {
		// If archiving is disabled the flag stays false, so a later start call can still succeed
		// once archiving is enabled.
		if (ArchiveServiceConfig.isEnable() && started.compareAndSet(false, true)) {
			AccountArchiveEnableChangedNotifier.registerReloadArchiveAccountEnableListener(accountArchiveInfo -> {
				ArchiveParameters.onAccountArchiveEnableChanged(accountArchiveInfo.getAccountId(),
						accountArchiveInfo.isEnable());
			});
			AccountArchiveConfigService.get().start(() -> {
				// Only nodes that deploy the archive running app handle archive tasks
				if (Apps.isCurrentNodeDeployApp(ArchiveServiceConfig.getRunningAppId())) {
					DBArchiveResultNotifier.registerArchiveResultNotifyListener((dbArchiveResultInfo) -> {
						log.info("[DBArchiveResultNotifier] registerArchiveResultNotifyListener " + dbArchiveResultInfo);
					});
					// Each change-task notification is logged and then passed to fireHeartBeat.
					ArchiveChangeTaskNotifier.registerChangeTaskListener(changeTaskInfo -> {
						log.info("[ArchiveChangeTaskNotifier] changeTaskListener " + changeTaskInfo);
						ArchiveService.get().fireHeartBeat(changeTaskInfo);
					});
					ArchiveService.get().start();
				}
			});
		}
	}

	@Override
	public void stop() {
		// Does nothing unless start set the flag, so calling stop twice, or without a successful
		// start, stops nothing.
		if (started.compareAndSet(true, false)) {
			AccountArchiveConfigService.get().stop();
			ArchiveService.get().stop();
		}
	}
}
