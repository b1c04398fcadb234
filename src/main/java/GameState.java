/**
 * Keeps global game state in statics: score, bought upgrades as bit flags, and bit masks of shown
 * hints and seen customers. High score, hints, seen customers and mute are stored as strings in
 * GameScene.cookies. initState sets defaults, lets loadSettings overwrite the persisted ones, and
 * then builds the main and tutorial levels. buyUpgrade, markCustomerSeen and markHintShown each
 * save right away, and all saving and loading does nothing when GameScene.cookies is null.
 */
class GameState {
    static boolean muted = false;
    static int score;
    static Level tutorialLevel;
    static Level currentLevel;
    static int shownHints;
    static int stage;
    static int highScore;
    static int upgrades;
    static int freeSamples;
    static int turboCharges;
    static int seenCustomers;

    static String getPlayerName() {
        return "Guest";
    }

    static void initState() {
        LevelSettings message;

        stage = 1;
        score = 0;
        highScore = 1;
        shownHints = 16;
        upgrades = 0;
        freeSamples = -1;
        turboCharges = -1;
        seenCustomers = 12;
        // loadSettings always replaces highScore, shownHints, seenCustomers and muted, so with no
        // cookies they become 0, 16, 12 and false no matter what was set above.
        loadSettings();
        currentLevel = new Level("Smoothie Stall", 1, 0, 0, 0, 6, 57.600002F, 28.800001F);
        currentLevel.timeLimit = 180.0F;
        currentLevel.count = 1033;
        message = new LevelSettings();
        message.set(2, "oa", "");
        message.priority = 2;
        currentLevel.rotation = 10;
        currentLevel.setOwner(message);
        tutorialLevel = new Level("Smoothie Stall Tutorial", 1, 0, 0, 0, 6, 57.600002F, 28.800001F);
        tutorialLevel.rotation = 10;
        tutorialLevel.timeLimit = 180.0F;
        tutorialLevel.count = 1033;
        message = new LevelSettings();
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

    static boolean hasUpgrade(int flag) {
        return (upgrades & flag) != 0;
    }

    static boolean buyUpgrade(int upgrade) {
        boolean flag = false;
        // Accepts only a single flag bit from 1 to 4096; countBits == 1 rejects combined masks
        // such as 3.
        if (upgrade >= 1 && upgrade <= 4096 && Util.countBits(upgrade) == 1) {
            addScore(-PlayScreen.getPrice(upgrade));
            // Copies the reduced score into Context.money.value so the two stay equal after the
            // purchase.
            Context.money.value = score;
            upgrades |= upgrade;
            // Some upgrades also set a counter or the spawn limit; the 4096 upgrade overwrites the
            // limit set by 2048.
            if (upgrade == 128) {
                freeSamples = 10;
            } else if (upgrade == 256) {
                turboCharges = 10;
            } else if (upgrade == 2048) {
                PlayScreen.maxSpawn = 4.0F;
            } else if (upgrade == 4096) {
                PlayScreen.maxSpawn = 5.0F;
            }
            saveSettings();
            flag = true;
        }

        return flag;
    }

    static boolean hasSeenCustomer(int index) {
        return (seenCustomers & 1 << index) != 0;
    }

    static boolean markCustomerSeen(int index) {
        // Only indices 0 to 6 can be marked. It returns false when it newly marks one and true
        // when the index was already seen or is out of range. The default 12 sets bits 2 and 3.
        if (index >= 0 && index <= 6 && (seenCustomers & 1 << index) == 0) {
            seenCustomers |= 1 << index;
            saveSettings();
            return false;
        }
        return true;
    }

    static void addScore(int amount) {
        score += amount;
        // Score is clamped to the range 0 to 999999 after every change.
        if (score < 0) {
            score = 0;
        } else if (score > 999999) {
            score = 999999;
        }
    }

    static int readInt(String key, int fallback) {
        int value = fallback;
        if (GameScene.cookies != null) {
            String stored = GameScene.cookies.getValue(key);
            if (stored != null) {
                try {
                    // A stored value that is not a number makes Integer.valueOf throw, and the
                    // fallback is returned instead.
                    value = Integer.valueOf(stored);
                } catch (Exception ex) {}
            }
        }
        return value;
    }

    static boolean loadSettings() {
        highScore = readInt("d", 0);
        shownHints = readInt("h", 0);
        // Bit 0x10 is forced on after every load, so isHintNew(16) is always false.
        shownHints |= 0x10;
        seenCustomers = readInt("st", 12);
        muted = readInt("mute", 0) != 0;
        SoundLibrary.setMuted(muted);
        return true;
    }

    static boolean saveSettings() {
        if (GameScene.cookies != null) {
            // Stored as "1" or "0" so that readInt("mute", 0) != 0 restores it.
            if (muted) {
                GameScene.cookies.setValue("mute", "1");
            } else {
                GameScene.cookies.setValue("mute", "0");
            }
            GameScene.cookies.setValue("d", Integer.toString(highScore));
            GameScene.cookies.setValue("h", Integer.toString(shownHints));
            GameScene.cookies.setValue("st", Integer.toString(seenCustomers));
            // All four values are set before a single saveCookie call writes them out.
            GameScene.cookies.saveCookie();
        }
        return true;
    }

    static boolean isHintNew(int flag) {
        return (shownHints & flag) == 0;
    }

    static void markHintShown(int flag) {
        shownHints |= flag;
        saveSettings();
    }
}
