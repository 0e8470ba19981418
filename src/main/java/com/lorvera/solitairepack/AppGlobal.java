package com.lorvera.solitairepack;

import com.LibAndroid.Utils.Application.LorveraAppGlobal;

/**
 * Adds no members; behaviour comes from LorveraAppGlobal.
 */
public class AppGlobal extends LorveraAppGlobal {

}
