/*
 * Holds the players chosen for a document as pairs of PlayerSeason id and name, loaded from the
 * document's "players" data tree and written back by save. Each tree item stores the id as its
 * name and the player name as its data, which is how the Item constructor of Player reads it back.
 * The list-style methods pass straight to the internal ArrayList, whose contains, indexOf and
 * remove rely on Player.equals.
 */
package com.wellarel.frontoffice;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;
import com.wellarel.fastscout.documents.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerSet
{
    public static final String PLAYERS = "players";

    private List<Player> players = new ArrayList<Player>();

    /**
     * Reads only the Item entries of the tree; a missing tree leaves the set empty.
     */
    public PlayerSet(Document doc)
    {
        DataTree tree = doc.getData().getDataTree(PLAYERS);
        if (tree != null)
        {
            for (Object obj : tree)
            {
                if (obj instanceof Item)
                    players.add(new Player((Item) obj));
            }
        }
    }

    public static class Player
    {
        private int psid;
        private String name;

        public Player(int psid, String name)
        {
            this.psid = psid;
            this.name = name;
        }

        /**
         * Expects the item name to be a decimal id; a non-numeric name makes parseInt throw
         * NumberFormatException.
         */
        Player(Item item)
        {
            psid = Integer.parseInt(item.getName());
            name = (String) item.getData();
        }

        public int getPSId()
        {
            return psid;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Two players are equal when both id and name match, two null names counting as equal;
         * hashCode combines the same two fields so equal players hash alike.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            Player player = (Player) o;

            return psid == player.psid && !(name != null ? !name.equals(player.name) : player.name != null);
        }

        @Override
        public int hashCode()
        {
            int result = psid;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }

    public PlayerSet()
    {

    }

    /**
     * Writes every player under its id string, then drops tree items whose rebuilt Player is not
     * in the list; with players 12 and 40 in the set and items 12, 40 and 55 in the tree, item 55
     * is removed.
     */
    public void save(Document doc)
    {
        DataTree tree = doc.getData().putDataTree(PLAYERS);
        for (Player player : players)
            tree.put(Integer.toString(player.getPSId()), player.getName());

        for (Object o : tree)
        {
            if (!(o instanceof Item && !players.contains(new Player((Item) o))))
                continue;

            tree.remove(((Item) o).getName());
        }
    }

    public void add(int i, String name)
    {
        add(new Player(i, name));
    }

    public void add(int i, Player element)
    {
        players.add(i, element);
    }

    public boolean add(Player player)
    {
        return players.add(player);
    }

    public void clear()
    {
        players.clear();
    }

    public boolean contains(Object o)
    {
        return players.contains(o);
    }

    public Player get(int index)
    {
        return players.get(index);
    }

    public int indexOf(Object o)
    {
        return players.indexOf(o);
    }

    public boolean isEmpty()
    {
        return players.isEmpty();
    }

    public Iterator<Player> iterator()
    {
        return players.iterator();
    }

    public Player remove(int index)
    {
        return players.remove(index);
    }

    public boolean remove(Object o)
    {
        return players.remove(o);
    }

    public Player set(int index, Player element)
    {
        return players.set(index, element);
    }

    public int size()
    {
        return players.size();
    }

    /**
     * Feeds refreshSelectedPlayers, which turns these ids into an SQL id set.
     */
    public List<Integer> getPlayerPSIds()
    {
        List ids = new ArrayList<Integer>(players.size());
        for (Player player : players)
            ids.add(player.getPSId());

        return ids;
    }

    public List<String> getPlayerNames()
    {
        List names = new ArrayList<String>(players.size());
        for (Player player : players)
            names.add(player.getName());

        return names;
    }

    /**
     * Returns the first player whose name is equal to the argument under case-sensitive
     * comparison, or null when none matches.
     */
    public Player find(String name)
    {
        for (Player player : players)
        {
            if (player.getName().equals(name))
                return player;
        }

        return null;
    }
}
