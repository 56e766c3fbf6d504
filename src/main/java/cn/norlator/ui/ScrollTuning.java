/*
 * Speeds up vertical scrolling for a ScrollPane by installing an event filter that handles scroll
 * events before the pane's own scrolling does. The filter turns the pixel delta into a change of
 * the 0..1 vvalue and scales it by the kind of input device. A nested scroll pane under the
 * pointer is served first.
 */
package cn.norlator.ui;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

public final class ScrollTuning {
    /**
     * Used when the event reports line units, as a mouse wheel notch does; pixel-precise input
     * such as touchpads uses PRECISION_MULTIPLIER.
     */
    static final double WHEEL_MULTIPLIER = 5.5;
    static final double PRECISION_MULTIPLIER = 1.45;

    private ScrollTuning() {}

    public static ScrollPane install(ScrollPane pane) {
        pane.addEventFilter(ScrollEvent.SCROLL, event -> {
            // Touch, inertia and Ctrl or Shift scrolls are left to default handling, as is an
            // event with no vertical movement.
            if (event.isConsumed() || event.isDirect() || event.isInertia()
                    || event.isControlDown() || event.isShiftDown() || event.getDeltaY() == 0) return;
            ScrollPane nested = targetedNestedScrollPane(event.getTarget(), pane);
            // A nested pane under the target keeps the wheel until it reaches its own boundary;
            // only then does the outer page take over.
            if (nested != null && canScrollVertically(nested.getVvalue(), nested.getVmin(),
                    nested.getVmax(), event.getDeltaY())) return;

            Node content = pane.getContent();
            if (content == null) return;
            // Pixels the content can travel; zero or less means the content fits the viewport and
            // nothing should move.
            double scrollable = content.getBoundsInLocal().getHeight()
                    - pane.getViewportBounds().getHeight();
            if (scrollable <= 0) return;

            boolean wheelNotch = event.getTextDeltaYUnits()
                    == ScrollEvent.VerticalTextScrollUnits.LINES;
            double multiplier = wheelNotch ? WHEEL_MULTIPLIER : PRECISION_MULTIPLIER;
            double previous = pane.getVvalue();
            // Example: a wheel notch with deltaY 40 and 1000 scrollable pixels moves vvalue by 40
            // * 5.5 / 1000 = 0.22, upward for positive delta.
            double updated = clamp(previous - event.getDeltaY() * multiplier / scrollable);
            // At a limit the value does not change, so the event is not consumed and can still
            // propagate.
            if (Math.abs(updated - previous) < 0.000001) return;
            pane.setVvalue(updated);
            event.consume();
        });
        return pane;
    }

    static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    static boolean canScrollVertically(double value, double min, double max, double deltaY) {
        double epsilon = 0.000001;
        // Positive deltaY scrolls toward min, negative toward max; the epsilon treats values
        // within a hair of a bound as at the bound.
        if (deltaY > 0) return value > min + epsilon;
        if (deltaY < 0) return value < max - epsilon;
        return false;
    }

    private static ScrollPane targetedNestedScrollPane(Object target, ScrollPane owner) {
        if (!(target instanceof Node node)) return null;
        // Walks from the target up to, but not including, the owner.
        for (Node current = node; current != null && current != owner; current = current.getParent()) {
            if (current instanceof ScrollPane nested) return nested;
        }
        // Only scroll panes on the target's ancestor chain below the owner count.
        return null;
    }
}
