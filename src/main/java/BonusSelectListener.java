class BonusSelectListener extends ItemPickup {

    void update(ItemListener picker) {
        this.target.stackable = 1;
        this.target.itemId = this.itemId;
    }
}
