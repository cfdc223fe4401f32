/*
 * Pairs an option's value with whether it is correct.
 */
package pl.evrelia.mbook.task.node;

public class Option{
    String value;
    boolean correct;
    public Option(String value, boolean correct){
        this.value = value;
        this.correct = correct;
    }
}
