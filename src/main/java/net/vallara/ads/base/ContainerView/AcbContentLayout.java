/*
 * Holds one layout resource id and the ids of the title, description, icon, primary, action and
 * choice views inside that layout; all seven are fixed at construction and the getters return them
 * unchanged. No id is checked here, so a view id missing from the layout reaches the caller as
 * given.
 */
package net.vallara.ads.base.ContainerView;

/**
 * An app's own layout for a native ad: the layout id and the ids of its views.
 */
public class AcbContentLayout {
    private final int layoutId;
    private final int titleId;
    private final int descriptionId;
    private final int iconId;
    private final int primaryId;
    private final int actionId;
    private final int choiceId;

    /**
     * The arguments follow the field order, and all are plain ints, so two swapped ids still
     * compile; callers must keep this exact order.
     */
    public AcbContentLayout(int layoutId, int titleId, int descriptionId, int iconId, int primaryId, int actionId, int choiceId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.iconId = iconId;
        this.primaryId = primaryId;
        this.actionId = actionId;
        this.choiceId = choiceId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getPrimaryId() {
        return primaryId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getChoiceId() {
        return choiceId;
    }
}
