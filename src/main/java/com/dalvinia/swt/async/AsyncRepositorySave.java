package com.dalvinia.swt.async;

import com.webperfcenter.util.DebugProperties;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

/**
 * Asynchronously schedules Repository save
 * for later execution (which helps to enforce
 * single threaded UI assumption.)
 */
public class AsyncRepositorySave implements AsyncUpdateTarget {
    private final Repository _repository;

    public AsyncRepositorySave(Repository repository) {
        _repository=repository;
        }

    /**
     * Runs the save on whichever thread calls execute; when queued through AsyncUpdater, that is
     * the display thread.
     */
    public void execute() {
        RepositoryManager.getInstance().saveRepository(_repository);
        }


    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
    }
