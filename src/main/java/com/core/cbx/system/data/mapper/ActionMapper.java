package com.core.cbx.system.data.mapper;


public interface ActionMapper {

}
