class SetRepeatClickAction extends SetClickAction {

    void update(ItemListener picker) {
        this.actor.stackable = 1;
        this.actor.itemId = this.clickId;
    }
}
