import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class EventScene extends GameScreen {
    static String[][] currentStrings = (String[][]) null;
    static Enemy currentStage;
    public static byte sceneMode = 0;
    public static Enemy currentPlayer = null;

    public boolean loadGame(int slot) {
        RecordStore store = null;

        boolean loaded;
        try {
            // Opened with createIfNecessary false, so a missing store throws RecordStoreException
            // and the method returns false instead of creating an empty store.
            store = RecordStore.openRecordStore("HaoTian3_RMS", false);
            if (store.getNumRecords() == 0) {
                return false;
            }

            // RMS record ids start at 1, so slot 0 maps to record 1.
            byte[] record = store.getRecord(slot + 1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteInput);

            // Every party entry is created as a Tank here, which is what makes the Tank casts in
            // the member loop below hold.
            for (int i = 0; i < party.length; ++i) {
                party[i] = new Tank((byte) i);
            }

            try {
                // The leading byte is read only to keep the stream aligned and is discarded. All
                // fields below must be read in exactly the order and widths they were written.
                input.readByte();
                playTime = input.readLong();
                Unit.globalMode = input.readByte();

                for (int i = 0; i < GameConfigData.saveSlotFlags.length; ++i) {
                    GameConfigData.saveSlotFlags[i] = input.readByte();
                }

                Unit.globalCounter = input.readShort();
                party[0].facing = input.readByte();
                Unit.maxTicks = input.readInt();
                byte savedMode = input.readByte();

                for (int i = 0; i < Enemy.routes.length; ++i) {
                    for (int j = 0; j < Enemy.routes[i].length; ++j) {
                        Enemy.routes[i][j] = input.readShort();
                    }
                }

                // The reset runs after the route table has been read and before the leader is
                // placed, and spawnAt uses the globalCounter and facing read above.
                Renderer.current.resetGame((short) savedMode);
                party[0].active3 = true;
                party[0].spawnAt(Unit.globalCounter, party[0].facing);
                leaderIndex = input.readByte();
                partySize = input.readByte();

                // Only defaultSlotCount members are restored. Any entries beyond that keep the
                // fresh Tank state from the loop above.
                for (int i = 0; i < GameConfigData.defaultSlotCount; ++i) {
                    ((Tank) party[i]).team = input.readByte();
                    party[i].scale = input.readByte();
                    party[i].offsetX = input.readShort();
                    party[i].offsetY = input.readShort();
                    ((Tank) party[i]).level = input.readByte();
                    party[i].timerE = input.readByte();
                    party[i].timerF = input.readByte();
                    party[i].timerG = input.readByte();
                    party[i].timerH = input.readByte();
                    party[i].timerI = input.readByte();
                    party[i].timerJ = input.readByte();
                    party[i].timerK = input.readByte();
                    party[i].timerL = input.readByte();
                    party[i].timerM = input.readByte();
                    party[i].timerN = input.readByte();
                    party[i].timerO = input.readByte();
                    party[i].timerP = input.readByte();
                    party[i].timerQ = input.readByte();
                    party[i].depth = input.readShort();
                    party[i].primaryStat = new MonsterRecord();
                    // loadRecord fills the record's defaults first, and the saved fields read next
                    // then overwrite them. Reversing the two would discard the saved values.
                    party[i].primaryStat.loadRecord(party[i].depth);
                    party[i].primaryStat.hp = input.readShort();
                    party[i].primaryStat.attack = input.readShort();
                    party[i].primaryStat.defense = input.readShort();
                    party[i].primaryStat.speed = input.readShort();
                    party[i].primaryStat.exp = input.readShort();
                    party[i].primaryStat.gold = input.readShort();
                    party[i].primaryStat.spriteId = input.readShort();
                    party[i].primaryStat.maxHp = input.readShort();
                    party[i].primaryStat.sizeA = input.readByte();
                    party[i].spawnX = input.readShort();
                    party[i].secondaryStat = new MonsterRecord();
                    party[i].secondaryStat.loadRecord(party[i].spawnX);
                    party[i].spawnY = input.readShort();
                    ((Tank) party[i]).tertiaryStat = new MonsterRecord();
                    ((Tank) party[i]).tertiaryStat.loadRecord(party[i].spawnY);
                    party[i].targetIndex = input.readShort();
                    party[i].bonusStat = new MonsterRecord();
                    party[i].bonusStat.loadRecord(party[i].targetIndex);
                    party[i].bonusStat.hp = input.readShort();
                    party[i].bonusStat.attack = input.readShort();
                    party[i].bonusStat.defense = input.readShort();
                    party[i].bonusStat.speed = input.readShort();
                    party[i].bonusStat.exp = input.readShort();
                    party[i].bonusStat.gold = input.readShort();
                    party[i].bonusStat.spriteId = input.readShort();
                    party[i].bonusStat.maxHp = input.readShort();
                    party[i].bonusStat.sizeA = input.readByte();
                    party[i].timerA = input.readByte();
                    party[i].timerB = input.readByte();
                    party[i].timerC = input.readByte();
                    party[i].timerD = input.readByte();
                    // The values read after this call are assigned last, so for those fields the
                    // saved numbers replace anything applyModifiers set.
                    party[i].applyModifiers(party[i].primaryStat, party[i].secondaryStat, ((Tank) party[i]).tertiaryStat, party[i].bonusStat);
                    party[i].energy = input.readShort();
                    party[i].stamina = input.readShort();
                    party[i].maxEnergy = input.readShort();
                    party[i].maxStamina = input.readShort();
                    party[i].attackPower = input.readShort();
                    party[i].defense = input.readShort();
                    party[i].speedBonus = input.readShort();
                    party[i].reach = input.readShort();
                    party[i].armor = input.readShort();
                    party[i].visionRange = input.readShort();
                    party[i].score = input.readInt();
                    party[i].kills = input.readInt();
                    ((Tank) party[i]).visible = input.readBoolean();
                }

                short itemCount = input.readShort();
                if (inventory == null) {
                    inventory = new Vector();
                }

                inventory.removeAllElements();

                for (int i = 0; i < itemCount; ++i) {
                    MonsterRecord item = new MonsterRecord();
                    item.recordIndex = input.readShort();
                    item.loadRecord(item.recordIndex);
                    // Types 0, 1, 2 and 7 deliberately fall through into default. They carry the
                    // full stat block plus the ready byte, while every other type carries only the
                    // ready byte. Every item is added either way.
                    switch (item.typeA) {
                    case 0:
                    case 1:
                    case 2:
                    case 7:
                        item.hp = input.readShort();
                        item.attack = input.readShort();
                        item.defense = input.readShort();
                        item.speed = input.readShort();
                        item.exp = input.readShort();
                        item.gold = input.readShort();
                        item.spriteId = input.readShort();
                        item.maxHp = input.readShort();
                        item.sizeA = input.readByte();
                    default:
                        item.ready = input.readByte();
                        inventory.addElement(item);
                        item = null;
                    }
                }
            } catch (Exception e) {
                // A read failure here is only logged. Fields already read keep their new values,
                // later ones keep whatever they held, and loading still continues and returns
                // true.
                e.printStackTrace();
            }

            try {
                for (int i = 0; i < party.length; ++i) {
                    // This runs even if the block above stopped early, so positions are always
                    // snapped.
                    party[i].snapToGrid();
                }

                for (int i = 0; i < Enemy.used.length; ++i) {
                    Enemy.used[i] = input.readBoolean();
                }

                for (int i = 0; i < Enemy.unusedFlags.length; ++i) {
                    Enemy.unusedFlags[i] = input.readBoolean();
                }

                for (int i = 0; i < Enemy.counts.length; ++i) {
                    Enemy.counts[i] = input.readShort();
                }

                for (int i = 0; i < Enemy.spareCounts.length; ++i) {
                    Enemy.spareCounts[i] = input.readShort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A short or truncated record still reports success. false comes only from a missing
            // or empty store.
            return true;
        } catch (RecordStoreException e) {
            loaded = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }

        return loaded;
    }

    public void resetState() {
        Unit.soundOn = false;
        currentStage = null;
        Unit.globalLevel = 3;
        Enemy.baseIndex = 0;
        Enemy.loaded = false;
        Enemy.layers = null;
        Enemy.sprites = null;
        currentStrings = (String[][]) null;
        currentPlayer = null;
    }

    public void resetSession() {
        Unit.globalMode = 0;
        Unit.globalCounter = 0;

        for (int i = 0; i < party.length; ++i) {
            party[i].depth = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].spawnX = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].spawnY = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].targetIndex = -1;
        }

        for (int i = 0; i < party.length; ++i) {
            party[i].paused = false;
        }

        partySize = 1;
        leaderIndex = 0;
        Unit.maxTicks = 0;
        displayList = null;
        displayList = new Vector();
        inventory = null;
        inventory = new Vector();
        if (Monster.statusEffects != null) {
            for (int i = 0; i < Monster.statusEffects.length; ++i) {
                Monster.statusEffects[i] = null;
            }

            Monster.statusEffects = null;
        }

        Monster.totalGold = 0;
        Monster.totalExperience = 0;

        // Enemy.counts is indexed by used.length, so it must be at least as long as Enemy.used.
        // The same holds for spareCounts against unusedFlags.
        for (int i = 0; i < Enemy.used.length; ++i) {
            Enemy.used[i] = true;
            Enemy.counts[i] = -1;
        }

        for (int i = 0; i < Enemy.unusedFlags.length; ++i) {
            Enemy.unusedFlags[i] = true;
            Enemy.spareCounts[i] = -1;
        }
    }

    private void loadDialogData(Enemy enemy) {
        // The layout is a short holding the table size in bytes, then a table of int end offsets,
        // then the data. Entry n starts where entry n-1 ends, and entry 0 starts at 0.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/dialog" + enemy.drawMode + ".bin"));

        try {
            int headerSize = input.readShort();
            int start;
            int length;
            if (enemy.routeIndex > 0) {
                // For example, with routeIndex 2 this skips entry 0's end, reads entry 1's end as
                // start and entry 2's end, giving length = end2 - start. That consumes (2 + 1) * 4
                // = 12 table bytes.
                input.skipBytes((enemy.routeIndex - 1) * 4);
                start = input.readInt();
                length = input.readInt() - start;
            } else {
                start = 0;
                length = input.readInt();
            }

            enemy.tileFlags = new byte[length];
            // skip the rest of the offset table, then up to this entry's data
            input.skipBytes(headerSize - (enemy.routeIndex + 1) * 4);
            // start is counted from the beginning of the data area, not from the start of the
            // file.
            input.skipBytes(start);
            input.read(enemy.tileFlags, 0, length);
            input.close();
        } catch (Exception e) {
        }
    }

    private void parseDialogText(Enemy enemy) {
        if (enemy.tileFlags != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(enemy.tileFlags));

            try {
                // Counts are signed bytes, so they must stay between 0 and 127. A larger count
                // reads as negative, throws, and leaves Enemy.layers partly built.
                Enemy.layers = new DialogLine[input.readByte()];

                for (int i = 0; i < Enemy.layers.length; ++i) {
                    Enemy.layers[i] = new DialogLine();
                    Enemy.layers[i].lineCode = input.readByte();
                    Enemy.layers[i].lineTexts = new String[input.readByte()][];

                    for (int j = 0; j < Enemy.layers[i].lineTexts.length; ++j) {
                        Enemy.layers[i].lineTexts[j] = new String[input.readByte()];

                        for (int k = 0; k < Enemy.layers[i].lineTexts[j].length; ++k) {
                            Enemy.layers[i].lineTexts[j][k] = input.readUTF();
                        }
                    }
                }

                input.close();
            } catch (Exception e) {
            }

            // The raw bytes are dropped whether or not parsing succeeded, so reparsing requires
            // loadDialogData to run again.
            enemy.tileFlags = null;
        }
    }

    public void loadStage(Enemy enemy) {
        this.parseEventData(enemy);
        Enemy.mode = 1;
        Enemy.dialogShown = false;

        this.changeState(this.state, (byte) 1);
    }

    private void parseEventData(Enemy enemy) {
        // Order matters here: pathBytes must be filled before it is wrapped below, and the dialog
        // bytes must be loaded before they are parsed.
        this.readEventResource(enemy);
        this.loadDialogData(enemy);
        this.parseDialogText(enemy);

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(enemy.pathBytes));
        int offset = 0;
        Vector events = new Vector();

        try {
            while (offset < enemy.pathBytes.length) {
                // Each record has a 5-byte header: a short, a boolean and two bytes. A
                // type-specific payload follows, and types 16 and 17 have no payload.
                ItemStats event = new ItemStats();
                event.power = input.readShort();
                event.locked = input.readBoolean();
                event.kindA = input.readByte();
                event.rankB = input.readByte();
                switch (event.power) {
                case 0:
                    event.tier = input.readByte();
                    event.cost = input.readShort();
                    event.quality = input.readByte();
                    event.lineIndex = input.readByte();
                    event.star = input.readByte();
                    event.hpValue = input.readShort();
                    event.elemA = input.readByte();
                    event.elemB = input.readByte();
                    break;
                case 1:
                    event.tier = input.readByte();
                    event.cost = input.readShort();
                    event.atkValue = input.readShort();
                    event.star = input.readByte();
                    event.hpValue = input.readShort();
                    event.elemA = input.readByte();
                    event.elemB = input.readByte();
                    event.unlocked = input.readBoolean();
                    break;
                case 2:
                    event.cost = input.readShort();
                    break;
                case 3:
                    event.tier = input.readByte();
                    event.cost = input.readShort();
                    event.unlocked = input.readBoolean();
                    break;
                case 4:
                    event.cost = input.readShort();
                    break;
                case 5:
                    event.defValue = input.readShort();
                    break;
                case 6:
                    event.defValue = input.readShort();
                    break;
                case 7:
                    event.defValue = input.readShort();
                    break;
                case 8:
                    event.dirA = input.readByte();
                    event.dirB = input.readByte();
                    event.range = input.readShort();
                    break;
                case 9:
                    event.cooldownType = input.readByte();

                    for (int i = 0; i < event.slotCounts.length; ++i) {
                        event.slotCounts[i] = input.readShort();
                    }
                    break;
                case 10:
                    event.delay = input.readShort();
                    event.atkValue = input.readShort();
                    event.quality = input.readByte();
                    break;
                case 11:
                    event.isHidden = input.readBoolean();
                    event.kindB = input.readByte();
                    event.hpValue = input.readShort();
                    break;
                case 12:
                    event.mpCost = input.readShort();
                    event.duration = input.readShort();
                    event.healAmount = input.readShort();
                    event.damageBonus = input.readShort();
                    event.star = input.readByte();
                    event.hpValue = input.readShort();
                    event.elemA = input.readByte();
                    break;
                case 13:
                    event.targetType = input.readByte();
                    break;
                case 14:
                    event.areaType = input.readByte();
                    event.rangeBonus = input.readShort();
                    event.flags = input.readInt();
                    break;
                case 15:
                    event.areaType = input.readByte();
                    event.flags = input.readInt();
                    break;
                case 18:
                    event.tier = input.readByte();
                    event.cost = input.readShort();
                    event.layer = input.readByte();
                    event.hpValue = input.readShort();
                    break;
                case 19:
                    event.areaType = input.readByte();
                    event.cost = input.readShort();
                    event.rangeBonus = input.readShort();
                    event.flags = input.readInt();
                    break;
                case 20:
                    event.visible = input.readBoolean();
                    break;
                case 21:
                    event.mpCost = input.readShort();
                    event.duration = input.readShort();
                    event.healAmount = input.readShort();
                    event.damageBonus = input.readShort();
                    event.star = input.readByte();
                    event.hpValue = input.readShort();
                    event.elemA = input.readByte();
                    break;
                case 22:
                    event.cost = input.readShort();

                    for (int i = 0; i < event.slotCounts.length; ++i) {
                        event.slotCounts[i] = input.readShort();
                    }
                    break;
                case 23:
                    event.slot = input.readByte();
                }

                // each event type has a fixed record size
                offset += GameConfigData.charFrameWidths[event.power];
                events.addElement(event);
            }

            // This is assigned only after every record has parsed. On an exception Enemy.sprites
            // keeps its previous value.
            Enemy.sprites = new ItemStats[events.size()];

            for (int i = 0; i < Enemy.sprites.length; ++i) {
                Enemy.sprites[i] = (ItemStats) events.elementAt(i);
            }

            events.removeAllElements();
            return;
        } catch (Exception e) {
        } finally {
            // The raw event bytes are released on every exit path, whether success or failure.
            enemy.pathBytes = null;
        }
    }

    private void readEventResource(Enemy enemy) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/event" + enemy.drawMode + ".bin"));

        try {
            // Each index entry is 10 bytes: a short id, an int size and an int offset.
            int entryCount = input.readShort();

            for (int i = 0; i < entryCount; ++i) {
                int entryId = input.readShort();
                if (enemy.routeIndex == entryId) {
                    enemy.pathBytes = new byte[input.readInt()];
                    // The offset is counted from the byte right after the matched entry, not from
                    // the start of the file.
                    input.skip((long) input.readInt());
                    break;
                }

                // For a non-matching entry, this skips the size and offset ints that were not
                // read.
                input.skip(8L);
            }

            input.read(enemy.pathBytes);
            input.close();
        } catch (Exception e) {
        }
    }
}
