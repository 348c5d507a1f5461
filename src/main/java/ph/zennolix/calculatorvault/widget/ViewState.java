package ph.zennolix.calculatorvault.widget;

/**
 * Holder for a preview screen's view state. VideoPreviewActivity only creates one and reads
 * nothing from it, so it carries no fields.
 */
public class ViewState {
}
