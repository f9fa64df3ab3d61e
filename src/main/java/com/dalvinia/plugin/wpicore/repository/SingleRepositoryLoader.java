package com.dalvinia.plugin.wpicore.repository;

import com.webperfcenter.io.FileInputProgressListener;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.progress.CancelledOperationException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Utility for loading a single repository while reporting progress. If
 * the user cancels, a CancelledOperationException is caught, converted
 * to an InterruptedException and re-thrown.
 * 
 */
public class SingleRepositoryLoader implements IRunnableWithProgress {

  public SingleRepositoryLoader(WptRepository repo)
    {
      Assert.isNotNull(repo);
      _repository = repo;
    }
  
  public void run(final IProgressMonitor monitor) 
          throws InvocationTargetException, InterruptedException
    {
      // The progress API uses an int, so -1 ("unknown amount of work")
      // is used when the file size doesn't fit
      final File file = _repository.getSource();
      // For example, a 3 GB file exceeds Integer.MAX_VALUE (2147483647 bytes) and gets -1.
      final long size = file.length();
      int worktodo = -1;
      if (size <= Integer.MAX_VALUE) worktodo = (int) size; 
      
      monitor.beginTask(TextFactory.getText("SingleRepositoryLoader.task", _repository.getShortName()), 
                        worktodo);
        
      try {
          _repository.open(file, new FileInputProgressListener() { 
            public void bytesRead(int amt_written, int total_written, long total_stream_size) {
              // Cancellation is checked on every read callback. The exception unwinds out of
              // open() and is caught below.
              if (monitor.isCanceled())
                throw new CancelledOperationException();
              
              monitor.worked(amt_written);
            } });
        } catch (CancelledOperationException ce) {
          InterruptedException ie = new InterruptedException(ce.getLocalizedMessage());
          // Keeps the original exception as the cause, since InterruptedException has no
          // constructor that takes one.
          ie.initCause(ce);
          throw ie; 
        } catch (IOException ex) {
          // I/O and class-loading failures are wrapped, as IRunnableWithProgress allows only these
          // two checked exceptions.
          throw new InvocationTargetException(ex);
        } catch (ClassNotFoundException cnfe) {
          throw new InvocationTargetException(cnfe);
        }

      // Reached only when the load completes without an exception.
      monitor.done();
    }

  private final WptRepository _repository;
}
