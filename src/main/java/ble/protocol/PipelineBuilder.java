package ble.protocol;

/**
 * Custom State pattern-based pipeline
 *
 * @param <C>
 *            Type of Operation to be carried out
 */
public class PipelineBuilder<C extends Operation> {

    /**
     * State machine instance
     */
    private StateMachine<C> pipeline;

    /**
     * Creates a new StateMachine instance
     */
    private PipelineBuilder(Named operation) {

        // buildWith mutates this same machine, so one builder yields one shared instance.
        this.pipeline = new StateMachine<C>(operation);
    }

    /**
     * Creates a new Builder
     *
     * @param event
     *            Initial state event
     * @return new Builder class
     */
    public static StepBuilder builderFor(Event event) {

        return new StepBuilder(event);
    }

    /**
     * Creates a new state machine builder
     *
     * @param initialStep
     *            Initial event for binding next operation in pipeline
     * @return Builder class
     */
    public static <C extends Operation> PipelineBuilder<C> create(Named initialStep) {

        return new PipelineBuilder<C>(initialStep);
    }

    /**
     * Builds a Pipeline with a set of transitions
     *
     * @param loop
     *            Whether to loop the pipeline at the end
     * @param transitions
     *            List of Pipeline transitions
     * @return A resulting Pipeline
     */
    @SuppressWarnings("unchecked")
    public <C1 extends Operation> StateMachine<C1> buildWith(boolean loop, Transition... transitions) {

        // Transitions are added in argument order. Repeated buildWith calls add to the same
        // machine.
        for (Transition transition : transitions) {
            transition.addTo(pipeline.getTransitions());
        }
        pipeline.setLoop(loop);

        // Unchecked cast through the raw type; C1 is never checked against C.
        return (StateMachine<C1>) (StateMachine) pipeline;
    }

    /**
     * Builds a Pipeline with a set of transitions
     *
     * @param transitions
     *            List of Pipeline transitions
     * @return A resulting Pipeline
     */
    public <C1 extends Operation> StateMachine<C1> build(Transition... transitions) {

        // Builds a machine that does not loop at the end.
        return this.buildWith(false, transitions);
    }

    /**
     * Builder class
     */
    public static class StepBuilder {

        /**
         * Source event
         */
        private Event source;

        /**
         * Creates a new Builder
         *
         * @param event
         *            Source event
         */
        private StepBuilder(Event event) {

            this.source = event;
        }

        /**
         * Creates a new step on the pipeline whose state ends it
         *
         * @param step
         *            Protocol step to add (final)
         * @return A new Transition instance
         */
        public Transition toFinal(Named step) {

            // Final steps carry true; to passes false.
            return new Transition(source, step, true);
        }

        /**
         * Creates a new step on the pipeline
         *
         * @param step
         *            Protocol step to add
         * @return A new Transition instance
         */
        public Transition to(Named step) {

            return new Transition(source, step, false);
        }
    }
}
