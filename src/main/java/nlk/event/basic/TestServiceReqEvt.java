/*
 * Service request event with no fields of its own, built with or without a module reference.
 */
package nlk.event.basic;

import nlk.event.serviceRequest.ServiceRequestEvt;

public class TestServiceReqEvt extends ServiceRequestEvt {
  public TestServiceReqEvt() {
    super(null);
  }

  public TestServiceReqEvt(core.base.Module module) {
    super(module);
  }
}
