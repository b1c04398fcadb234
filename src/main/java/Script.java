/*
 * Holds a counted array of ScriptAction items read from a DataReader; each entry's leading short
 * goes to ScriptAction.create, and the created item then reads its own data against the AssetBanks.
 * run later hands every item to a ScriptRunner through perform.
 */
import java.io.IOException;

public class Script
{
    int count = 0;
    ScriptAction[] actions = null;

    Script()
    {
    }

    void run(ScriptRunner runner)
    {
        for (int i = 0; i < count; ++i)
        {
            actions[i].perform(runner);
        }
    }

    boolean read(DataReader reader, AssetBanks database)
    {
        try
        {
            // count is stored before any item is read, so after a failed item read it still holds
            // the full count while that slot and later ones stay null; a count of zero or less
            // leaves actions as it was.
            count = reader.readShort();

            if (count > 0)
            {
                actions = new ScriptAction[count];

                for (int i = 0; i < count; ++i)
                {
                    ScriptAction item = ScriptAction.create(reader.readShort());

                    if (!item.read(reader, database))
                    {
                        return false;
                    }

                    actions[i] = item;
                }
            }

            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
