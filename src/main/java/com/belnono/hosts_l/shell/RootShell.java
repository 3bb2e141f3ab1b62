/*
 * Runs shell commands as root by handing su and the command list to a.a.a.b.a, returning the list
 * it gives back.
 */
package com.belnono.hosts_l.shell;

import java.util.List;

public class RootShell {
    public List<String> exec(String[] commandList){
        return a.a.a.b.a("su",commandList,null,true);
    }


}
