/*
 * Lists every ServerRepository.Protocol constant, in declaration order, for the category spinner.
 */
package com.valravio.vpn.logins;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server categories, in the order of ServerRepository.Protocol.
 */
public class CategoryListProvider {

    public ArrayList<ServerRepository.Protocol> getCategories() {
        // Returns a new modifiable list on each call; Arrays.asList alone would give a fixed-size
        // view.
        return new ArrayList<>(Arrays.asList(ServerRepository.Protocol.values()));
    }
}
