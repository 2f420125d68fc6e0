package com.evriro.kiroco;

public class ReceiverDropdownData {
    public String mobNo;
    public String name;
    public String nickname;
    public String serialNo;

    /**
     * Argument order is name, nickname, number, serial; swapped arguments give wrong labels.
     */
    public ReceiverDropdownData(String _name, String _nickname, String _mobNo, String _serialNo) {
        this.name = _name;
        this.nickname = _nickname;
        this.mobNo = _mobNo;
        this.serialNo = _serialNo;
    }

    /**
     * name must not be null: a real null throws here, while the text "null" marks a missing name.
     */
    @Override
    public String toString() {
        // A name of "null" means the receiver has no name, so only nickname and number are shown
        return !this.name.equals("null") ? this.name + " - " + this.nickname + " (" + this.mobNo + ")" : this.nickname + " (" + this.mobNo + ")";
    }
}
