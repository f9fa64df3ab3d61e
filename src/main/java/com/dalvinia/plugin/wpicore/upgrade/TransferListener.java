/*
 * Passes each chunk's byte count from a file read to an Eclipse progress monitor as work done, and
 * adds it to a public running total.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.io.FileInputProgressListener;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

class TransferListener implements FileInputProgressListener
{
  public TransferListener(IProgressMonitor monitor)
  {
    Assert.isNotNull(monitor);
    _monitor = monitor;
  }

  @Override
  public void bytesRead(int byte_read, int total_bytes_read,long total_expected_bytes)
  {
    //_work_reported should always equal the sum of all worked values
    _work_reported += byte_read;

    _monitor.worked(byte_read);
  }

  public long _work_reported = 0;
  private final IProgressMonitor _monitor;
}
