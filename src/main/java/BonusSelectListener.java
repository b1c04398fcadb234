class BonusSelectListener extends ItemPickup {

    void update(ItemListener picker) {
        this.actor.stackable = 1;
        this.actor.itemId = this.clickId;
    }
}
