package biz.teldeno.webmetrics.core.rhino;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes StoppableContexts for scripts: interpreted (so the stop debugger and the instruction
 * count see every line), with Java classes outside visibleClasses() hidden from the script.
 */
public class SandboxedContextFactory extends ContextFactory
{
    private static final int INSTRUCTION_OBSERVER_THRESHOLD = 10000;

    /**
     * One shutter is shared by every context this factory makes.
     */
    private final CustomClassShutter classShutter = new CustomClassShutter();

    public List<String> visibleClasses()
    {
        return classShutter.visibleClasses();
    }

    @Override
    protected Context makeContext()
    {
        StoppableContext cx = new StoppableContext(this);
        // -1 forces interpreted mode; compiled code would bypass the debugger.
        cx.setOptimizationLevel(-1);
        // Rhino reports to observeInstructionCount about every 10000 interpreted instructions.
        cx.setInstructionObserverThreshold(INSTRUCTION_OBSERVER_THRESHOLD);
        cx.setClassShutter(classShutter);
        return cx;
    }
}
