package com.core.cbx.security.session;

import java.io.Serializable;

public class CntSessionInfo implements Serializable {

}
