/*
 * Adds ints, and averages two ints treating zero as absent: average(0, 8) is 8, and average(3, 4)
 * truncates to 3.
 */
package com.lanbera.quest.math;

public class Arithmetic implements Calculator
{
    public int add(int plus1,int plus2){
          return plus1+plus2;
      }


    public int average(int x,int y){
          
          if(x==0){
              return y;
          }
          if(y==0){
              return x;
          }
          return (x + y) / 2;
       }


}
