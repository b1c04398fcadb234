class GameState {
    static boolean muted = false;
    static int score;
    static Item tutorialLevel;
    static Item currentLevel;
    static int flags;
    static int stage;
    static int highScore;
    static int unlocked;
    static int powerTimer;
    static int pendingPower;
    static int purchased;

    static String getPlayerName() {
        return "Guest";
    }

    static void initState() {
        MessageData message;

        stage = 1;
        score = 0;
        highScore = 1;
        flags = 16;
        unlocked = 0;
        powerTimer = -1;
        pendingPower = -1;
        purchased = 12;
        loadSettings();
        currentLevel = new Item("Smoothie Stall", 1, 0, 0, 0, 6, 57.600002F, 28.800001F);
        currentLevel.health = 180.0F;
        currentLevel.count = 1033;
        message = new MessageData();
        message.set(2, "oa", "");
        message.priority = 2;
        currentLevel.rotation = 10;
        currentLevel.setOwner(message);
        tutorialLevel = new Item("Smoothie Stall Tutorial", 1, 0, 0, 0, 6, 57.600002F, 28.800001F);
        tutorialLevel.rotation = 10;
        tutorialLevel.health = 180.0F;
        tutorialLevel.count = 1033;
        message = new MessageData();
        message.set(6, "oaslgcdpb", "");
        message.priority = 2;
        message.persistent = true;
        tutorialLevel.locked = true;
        tutorialLevel.phase = 1;
        tutorialLevel.rotation = 10;
        tutorialLevel.setOwner(message);
    }

    static int getScore() {
        return score;
    }

    static boolean hasFlag(int flag) {
        return (unlocked & flag) != 0;
    }

    static boolean buyItem(int cost) {
        boolean flag = false;
        if (cost >= 1 && cost <= 4096 && Util.countBits(cost) == 1) {
            addScore(-Flags.getCooldownMs(cost));
            Context.hud.value = score;
            unlocked |= cost;
            if (cost == 128) {
                powerTimer = 10;
            } else if (cost == 256) {
                pendingPower = 10;
            } else if (cost == 2048) {
                Flags.maxSpawn = 4.0F;
            } else if (cost == 4096) {
                Flags.maxSpawn = 5.0F;
            }
            saveSettings();
            flag = true;
        }

        return flag;
    }

    static boolean hasPurchase(int index) {
        return (purchased & 1 << index) != 0;
    }

    static boolean claimPurchase(int index) {
        if (index >= 0 && index <= 6 && (purchased & 1 << index) == 0) {
            purchased |= 1 << index;
            saveSettings();
            return false;
        }
        return true;
    }

    static void addScore(int amount) {
        score += amount;
        if (score < 0) {
            score = 0;
        } else if (score > 999999) {
            score = 999999;
        }
    }

    static int readInt(String key, int fallback) {
        int value = fallback;
        if (Device.loader != null) {
            String stored = Device.loader.getValue(key);
            if (stored != null) {
                try {
                    value = Integer.valueOf(stored);
                } catch (Exception ex) {}
            }
        }
        return value;
    }

    static boolean loadSettings() {
        highScore = readInt("d", 0);
        flags = readInt("h", 0);
        flags |= 0x10;
        purchased = readInt("st", 12);
        muted = readInt("mute", 0) != 0;
        SoundLibrary.setMuted(muted);
        return true;
    }

    static boolean saveSettings() {
        if (Device.loader != null) {
            if (muted) {
                Device.loader.setValue("mute", "1");
            } else {
                Device.loader.setValue("mute", "0");
            }
            Device.loader.setValue("d", Integer.toString(highScore));
            Device.loader.setValue("h", Integer.toString(flags));
            Device.loader.setValue("st", Integer.toString(purchased));
            Device.loader.saveCookie();
        }
        return true;
    }

    static boolean isFlagClear(int flag) {
        return (flags & flag) == 0;
    }

    static void setFlag(int flag) {
        flags |= flag;
        saveSettings();
    }
}
