/*
 * Creates Tag objects from JSON for a JSONifiableMap, each tied to the Account given at
 * construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Tag;

import org.json.JSONObject;

public class TagInstanceHelper implements JSONifiableMap.InstanceHelper<Tag> {

    final Account account;

    public TagInstanceHelper(Account account){
        this.account = account;
    }

    @Override
    public Class getInstanceType() {
        return Tag.class;
    }

    @Override
    public Tag newInstance(JSONObject jsonObject) {
        return new Tag(account, jsonObject);
    }
}
