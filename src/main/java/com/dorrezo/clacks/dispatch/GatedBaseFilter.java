/*
 * Grizzly filter base holding a gate informer that starts as the DEAF no-op until setInformer
 * replaces it, so subclasses can always call it.
 */
package com.dorrezo.clacks.dispatch;

import org.glassfish.grizzly.filterchain.BaseFilter;

/**
 * Filter template for setting a connection gate informer.
 *
 */
public class GatedBaseFilter extends BaseFilter {
    protected ConnectionGateInformer informer;

    public GatedBaseFilter() {
        this.informer = ConnectionGateInformer.DEAF;
    }

    public void setInformer(ConnectionGateInformer informer) {
        this.informer = informer;
    }
}
