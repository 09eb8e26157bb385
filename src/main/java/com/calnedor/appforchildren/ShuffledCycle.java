/*
 * Hands out the indices 0..size-1 in shuffled rounds, each round returning every index once before
 * the order is reshuffled. After a reshuffle, if the first index equals the last one returned, it
 * is moved to the middle so it is not returned twice in a row; with one element this cannot be
 * avoided.
 */
package com.calnedor.appforchildren;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledCycle {
    public List<Integer> order;
    private final int size;
    /**
     * The index last returned by next, so avoidRepeatFirst keeps a new round from starting with it.
     */
    private Integer current = -1;
    private int position;

    public ShuffledCycle(int size) {
        order = new ArrayList<>(size);
        position=0;
        this.size = size;
        for(int i = 0; i<size; i++){ order.add(i);}
        Collections.shuffle(order);
    }

    /**
     * Puts initialIndex at the front of the first round; if it is not in 0..size-1, idx stays 0
     * and the order is unchanged.
     */
    public ShuffledCycle(int size,int initialIndex) {
        order = new ArrayList<>(size);
        position=0;
        this.size = size;
        for(int i = 0; i<size; i++){ order.add(i);}
        reshuffle();
        int idx=0;
        for(int i = 0; i<size; i++){
            if(order.get(i)==initialIndex){
                idx=i;
                break;
            }
        }
        Integer remove = order.remove(idx);
        order.add(0,remove);
    }

    private void avoidRepeatFirst() {
        int amount = 0;
        String text = "";
        if (order.get(0).intValue() == current.intValue()) {
            amount = order.size() / 2;
            Integer remove = order.remove(0);
            // E.g. with 6 entries the repeated index moves to position 3.
            order.add(amount, remove);
            text = "moveFirstIndexIfIsTheSameAsCurrentObject: was the first index moved it to index " + amount;
        } else {
            text = "moveFirstIndexIfIsTheSameAsCurrentObject: not the same index";
        }
        Log.d("dd", text);
    }

    private void reshuffle(){
        Collections.shuffle(order);
         avoidRepeatFirst();
    }

    public int getPosition() {return position;}

    public int next() {
        // A new round starts on the call after the last index of the previous one; position counts
        // indices already returned in this round.
        if(position==size) {
            reshuffle();
            position=0;
        }
        current = order.get(position++);
        return current;
    }
}
