/*
 * Chooses which byte counts a size column shows: sent, received, or their sum. Each constant reads
 * the same counts from either element statistics or a pending transaction, and carries a heading
 * text key and a property name.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;

/**
 * Indicates which size values a Testcase element wants to display.
 */
enum TestcaseElementSizeType {
  SEND("TestcaseElementSizeType.Send.heading", "TX-Size") {
    public long getValue(TestcaseElementFacade.ElementStatistics stats) {
      return stats.getSendSize();
    }
    public long getValue(PendingTransactionElement pte) {
      return pte.getBytesSent();
    }
  },
  RECEIVE("TestcaseElementSizeType.Receive.heading", "RX-Size") {
    public long getValue(TestcaseElementFacade.ElementStatistics stats) {
      return stats.getReceiveSize();
    }
    public long getValue(PendingTransactionElement pte) {
      return pte.getBytesReceived();
    }
  },
  /**
   * Sums both directions; for example, 300 bytes sent and 1200 received give 1500.
   */
  TOTAL("Size", "TOTAL-Size") {
    public long getValue(TestcaseElementFacade.ElementStatistics stats) {
      return stats.getSendSize() + stats.getReceiveSize();
    }
    public long getValue(PendingTransactionElement pte) {
      return pte.getBytesSent() + pte.getBytesReceived();
    }
  };

  public abstract long getValue(TestcaseElementFacade.ElementStatistics stats);
  public abstract long getValue(PendingTransactionElement pte);

  /**
   * Only the property name is exposed; the text key is resolved through TextFactory in
   * getColumnHeading.
   */
  public final String _property_name;
  private final String _property_key;

  TestcaseElementSizeType(String textkey, String propertyName) {
    _property_key = textkey;
    _property_name = propertyName;
  }

  public String getColumnHeading() {
    return TextFactory.getText(_property_key);
  }
}
