/*
 * Checks that assemblers turn bad configuration into an AssembleException of the right
 * BreakDownType, whose message names the key, type or rule at fault. It also checks that the HTTP
 * filter builder refuses incomplete settings. refused asserts the exception class, its type and a
 * substring of its message. The JSON is written with single quotes and converted by
 * TestSupport.json.
 */
package com.dorrezo.clacks.assemble;

import static com.dorrezo.clacks.TestSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.AssembleException.BreakDownType;
import com.dorrezo.clacks.dispatch.HTTPDispatchFilter;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The assemblers' refusals, read through JSONUtil.
 */
public class AssemblyTest {
    private static void refused(BreakDownType type, String addendum, Executable assembly) {
        AssembleException e = assertThrows(AssembleException.class, assembly);
        assertEquals(type, e.getType());
        // The full message is the failure text, so a mismatch shows what was actually thrown.
        assertTrue(e.getMessage().contains(addendum), e.getMessage());
    }

    @Test
    public void layoutRefusesMissingKeysUnknownTypesAndMisfitActions() {
        // A known layout type reports its first missing key, base-path. An object without type
        // fails on type itself.
        refused(BreakDownType.MISSING, "base-path", () -> LayoutAssembly.assemble(json("{'type':'simple layout'}")));
        refused(BreakDownType.MISSING, "type", () -> LayoutAssembly.assemble(json("{}")));
        refused(BreakDownType.UNSUPPORTED, "flat layout", () -> LayoutAssembly.assemble(json("{'type':'flat layout','base-path':'x'}")));
        // Both refusals come from how many actions are listed. Two post actions are refused for a
        // simple layout. One rollover action is refused for an overflowing layout, which
        // TrunkAssemblyTest assembles with three.
        refused(BreakDownType.MALFORMED, "Post actions", () -> LayoutAssembly.assemble(
                json("{'type':'simple layout','base-path':'x','post-action':[{'type':'none'},{'type':'none'}]}")));
        refused(BreakDownType.MALFORMED, "Rollover actions", () -> LayoutAssembly.assemble(json("{'type':'overflowing slots with bypass',"
                + "'base-path':'x','slot-scheme':{'type':'uniform','slots':2},'selector':{'type':'weighted round robin','split':[1,1,1]},"
                + "'metronome':{'type':'simple duration tick'},'rollover-action':[{'type':'none'}]}")));
        // The first argument is null, yet the unknown type is still reported as UNSUPPORTED rather
        // than failing on that null.
        refused(BreakDownType.UNSUPPORTED, "hourly", () -> SlotSchemeAssembly.assemble(null, json("{'type':'hourly'}")));
        refused(BreakDownType.UNSUPPORTED, "tock", () -> TickerAssembly.assemble(json("{'type':'tock'}")));
    }

    @Test
    public void partsRefuseUnknownTypesAndBadValues() {
        // The rate must be written with a decimal point.
        assertThrows(ClassCastException.class, () -> ThrottlerAssembly.assemble(json("{'type':'rigid tps','rate':100}")));
        refused(BreakDownType.UNSUPPORTED, "lazy tps", () -> ThrottlerAssembly.assemble(json("{'type':'lazy tps','rate':1.0}")));
        // An empty header and a non-string header entry are both MALFORMED. A missing template is
        // MISSING even when the header is valid.
        refused(BreakDownType.MALFORMED, "header cannot be empty",
                () -> TransformationAssembly.assemble(json("{'type':'render','template':'x','header':[]}")));
        refused(BreakDownType.MALFORMED, "header must be strings",
                () -> TransformationAssembly.assemble(json("{'type':'render','template':'x','header':['a',1]}")));
        refused(BreakDownType.MISSING, "template", () -> TransformationAssembly.assemble(json("{'type':'render','header':['a']}")));
        refused(BreakDownType.UNSUPPORTED, "zip", () -> TransformationAssembly.assemble(json("{'type':'zip'}")));
        refused(BreakDownType.MALFORMED, "Split array", () -> SelectorAssembly.assemble(json("{'type':'weighted round robin','split':[]}")));
        refused(BreakDownType.MISSING, "target", () -> PathActionAssembler.assemble(json("{'type':'move'}")));
        refused(BreakDownType.UNSUPPORTED, "copy", () -> PathActionAssembler.assemble(json("{'type':'copy','target':'x'}")));
        // Each of these assemblers is called with null collaborators, and an unknown type is
        // reported before any of them is touched.
        refused(BreakDownType.UNSUPPORTED, "locked", () -> BundleAssembly.assemble(json("{'type':'locked'}"), null));
        refused(BreakDownType.UNSUPPORTED, "http", () -> DispatchTowerAssembly.assemble(json("{'type':'http'}"), null, null));
        refused(BreakDownType.UNSUPPORTED, "batched", () -> GateAssembly.assemble(json("{'type':'batched'}"), null, null));
    }

    @Test
    public void httpFilterBuilderRefusesIncompleteSettings() {
        URI uri = URI.create("http://127.0.0.1:1");
        // withJSON itself refuses these settings, before build is reached. A lower-case method
        // gives a ClacksException, and an empty object gives an AssembleException.
        assertThrows(ClacksException.class, () -> HTTPDispatchFilter.builder().withJSON(json("{'method':'post'}")));
        assertThrows(AssembleException.class, () -> HTTPDispatchFilter.builder().withJSON(json("{}")));
        // With a content key, a Content-Type header is required. A volatile header named
        // Content-Type does not satisfy it, and the message is checked word for word.
        ClacksException noContentType = assertThrows(ClacksException.class, () -> HTTPDispatchFilter.builder().uri(uri)
                .withJSON(json("{'method':'POST','content-key':'body','volatile-http-headers':{'Content-Type':'type'}}")).build());
        assertEquals("Header Content-Type not specified", noContentType.getMessage());
        // build fails without a uri, without any method settings, or with a null informer.
        assertThrows(ClacksException.class, () -> HTTPDispatchFilter.builder().withJSON(json("{'method':'GET'}")).build());
        assertThrows(ClacksException.class, () -> HTTPDispatchFilter.builder().uri(uri).build());
        assertThrows(ClacksException.class, () -> HTTPDispatchFilter.builder().uri(uri).withJSON(json("{'method':'GET'}")).informer(null).build());
    }
}
