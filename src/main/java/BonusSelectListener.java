class BonusSelectListener extends ItemPickup {

    void init(ItemListener picker) {
        this.actor.stackable = 1;
        this.actor.itemId = this.itemId;
    }
}
