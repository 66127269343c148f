/*
 * Holds MStatement objects in insertion order. getStatements returns the backing list itself, so
 * callers see later additions and can change it, and addStatements appends every element of the
 * given list.
 */
package com.zalrevio.plugin.downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义一个动作及相应的动作适用规则，
 * 保存最后一次请求的SQL语句。
 */
public class CommonDataRule {
    //可能是一个update或者delete等
    private List<MStatement> lastExecStatements = new ArrayList<>();


    public void addStatements(List<MStatement> stms) {
        lastExecStatements.addAll(stms);
    }

    public void addStatement(MStatement stm) {
        lastExecStatements.add(stm);
    }

    public List<MStatement> getStatements() {
        return lastExecStatements;
    }

    @Override
    public String toString() {
        return "CommonDataRule [lastExecStatements=" + lastExecStatements
                + "]";
    }

}
