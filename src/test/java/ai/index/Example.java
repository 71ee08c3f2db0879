/*
 * Runs one sample sequence against both index tables and prints every return value. It adds links
 * from news 1 to words 10 to 12 in each table, repeats one add to show that a duplicate is
 * refused, reads the links back, sets a weight, and then deletes them. The printed results depend
 * on what the tables already hold, since nothing is cleared first.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.util.Arrays;
import java.util.List;

/**
 * Links news items to words with both index classes, looks them up both ways, sets a weight
 * and deletes again, printing each result.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        DictZindex dict = new DictZindex();
        QuickZindex quick = new QuickZindex();
        List<Integer> dids = Arrays.asList(10, 11, 12);

        System.out.println("DictZindex added: " + dict.addDictIndexs(1, dids));
        System.out.println("DictZindex adds (1, 10) again: " + dict.addDictIndex(1, 10));
        System.out.println("QuickZindex added: " + quick.addDictIndexs(1, dids));
        System.out.println("dids of news 1: " + dict.getDidByNid(1));
        System.out.println("weight of (1, 11) set: " + dict.updateOrAddDictIndexWeight(1, 11, 0.5));
        System.out.println("news and weights of words 10, 11: " + dict.getNidByDid(Arrays.asList(10, 11)));
        System.out.println("news of word 12: " + quick.getNidByDid(12));
        // delete and deleteByDid take a connection from the caller, which try-with-resources
        // closes here; the other calls open their own.
        try (IConn conn = new Conn())
        {
            System.out.println("DictZindex links of news 1 deleted: " + dict.delete(1, conn));
            System.out.println("QuickZindex links of word 12 deleted: " + quick.deleteByDid(12, conn));
        }
        // After word 12 was removed from QuickZindex, news 1 still has links to words 10 and 11
        // there, so this deletion finds rows to remove.
        System.out.println("QuickZindex links of news 1 deleted: " + quick.deleteByUID(Arrays.asList(1)));
        // Both tables have lost the links from news 1 by now, so true here can only come from rows
        // of other news items.
        System.out.println("word 10 still linked: " + dict.checkIsExisted(10) + ", " + quick.checkIsExisted(10));
    }
}
