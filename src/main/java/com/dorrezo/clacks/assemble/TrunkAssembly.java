package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.io.Bundle;
import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.throttle.Throttler;
import com.dorrezo.clacks.trunk.Flimsy;
import com.dorrezo.clacks.trunk.Navigation;
import com.dorrezo.clacks.trunk.SinglePathTrunk;
import com.dorrezo.clacks.trunk.Tower;
import com.dorrezo.clacks.trunk.TransformationChainTower;
import com.dorrezo.clacks.trunk.Trunk;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Assembly utility to construct various types of Trunks, given input parameters as JSON
 */
public class TrunkAssembly {
    private static final String tagBundle = "bundle";
    private static final String tagLayout = "layout";
    private static final String tagTransform = "transform";
    private static final String tagDispatch = "dispatch";

    /**
     * Construct a trunk. Currently this always constructs a single path trunk.
     *
     * @param parameters JSON representation of the trunk
     * @return the assembled trunk
     */
    @SuppressWarnings("unchecked")
    public static Trunk assemble(final JSONObject parameters) {
        return assembleSinglePathTrunk(parameters);
    }

    /**
     * Construct a single path trunk given parameters in the JSON
     *
     * <table>
     * <tr>
     * <td>Parameter</td><td>Description</td>
     * </tr>
     * <tr>
     * <td>bundle</td><td>definition for constructing the bundle/source (JSON representation)</td>
     * </tr>
     * <tr>
     * <td>layout</td><td>definition for constructing the layout (JSON representation)</td>
     * </tr>
     * <tr>
     * <td>dispatch</td><td>definition for constructing the dispatcher (JSON representation)</td>
     * </tr>
     * <tr>
     * <td>transform</td><td>(optional) array of definitions for constructing links for the transformation chain (JSON representation)</td>
     * </tr>
     * </table>
     *
     * @param parameters JSON representation of the single path trunk
     * @return the assembled single path trunk
     */
    @SuppressWarnings("unchecked")
    public static SinglePathTrunk assembleSinglePathTrunk(final JSONObject parameters) {
        SinglePathTrunk trunk = new SinglePathTrunk();
        // The layout is built first because both the source tower's bundle and the throttling
        // tower depend on it.
        Layout<?> layout = LayoutAssembly.assemble(JSONUtil.parseObject(parameters, tagLayout));

        // Towers are added in a fixed order: source, then the optional transformation chain, then
        // throttling, then dispatch.
        trunk.addTower(makeSourceTower(parameters, layout));

        Tower transformationTower = makeTransformationTower(parameters);

        if (transformationTower != null) {
            trunk.addTower(transformationTower);
        }

        trunk.addTower(makeThrottlingTower(layout));

        trunk.addTower(DispatchTowerAssembly.assemble(JSONUtil.parseObject(parameters, tagDispatch), null, null));

        return trunk;
    }

    // Since this is really a decorator for the bundle in a tower
    private static Tower makeSourceTower(final JSONObject parameters, final Layout<?> layout) {
        final Bundle bundle = BundleAssembly.assemble(JSONUtil.parseObject(parameters, tagBundle), layout);

        // On send the source tower reads the next message from the bundle into the flimsy. Shutdown
        // closes the layout, which records the lines read and releases its journal. Receive passes
        // straight through with CONTINUE.
        return new Tower() {
            @Override
            public Navigation shutdown(final Flimsy f) {
                layout.close();
                return f.CONTINUE;
            }

            @Override
            public Navigation send(final Flimsy f) {
                try {
                    // read() can be interrupted. The interrupt is rethrown wrapped in a
                    // ClacksException.
                    f.setMessage(bundle.read());
                }
                catch (InterruptedException e) {
                    throw new ClacksException(e);
                }

                return f.CONTINUE;
            }

            @Override
            public Navigation receive(final Flimsy f) {
                return f.CONTINUE;
            }
        };
    }

    /**
     * Returns null when "transform" is absent or is an empty array, and the caller then adds no
     * tower for it.
     */
    private static Tower makeTransformationTower(final JSONObject parameters) {
        if (!parameters.containsKey(tagTransform)) {
            return null;
        }

        JSONArray transformers = JSONUtil.parseArray(parameters, tagTransform);

        if (transformers.size() == 0) {
            return null;
        }

        TransformationChainTower chain = new TransformationChainTower();

        // Links are added in array order. Each element must be a JSON object, or the cast throws
        // ClassCastException.
        for (Object o : transformers) {
            chain.add(TransformationLinkAssembly.assemble((JSONObject) o));
        }

        return chain;

    }

    @SuppressWarnings("unchecked")
    private static Tower makeThrottlingTower(final Layout<?> layout) {
        // The throttler is fetched once, at assembly. Every send then calls acquire(), which may
        // wait before the message moves on to dispatch.
        final Throttler throttler = layout.getThrottler();

        return new Tower() {
            @Override
            public Navigation shutdown(final Flimsy f) {
                return f.CONTINUE;
            }

            @Override
            public Navigation send(final Flimsy f) {
                try {
                    throttler.acquire();
                }
                catch (InterruptedException e) {
                    throw new ClacksException(e);
                }

                return f.CONTINUE;
            }

            @Override
            public Navigation receive(final Flimsy f) {
                return f.CONTINUE;
            }
        };
    }
}
