package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.state.OperationResult;

import java.util.List;

/**
 * 采集数据的存储模型接口，负责存储模型配置参数的增删改查
 *
 */
public interface PerfStoreModelManager {
	/**
	 * 创建存储模型
	 * @param model
	 * @param operator
	 * @return
	 */
	public OperationResult create(PerfStoreModel model, String operator);

	/**
	 * 修改存储模型
	 * @param model
	 * @param operator
	 * @return
	 */
	public OperationResult modify(PerfStoreModel model, String operator);

	/**
	 * 删除存储模型
	 * @param id
	 * @param operator
	 * @return
	 */
	public OperationResult remove(String id, String operator);

	/**
	 * 获取所有存储的存储模型配置信息
	 * @return
	 */
	public List<PerfStoreModel> getAllPerfStoreModels();

	/**
	 * 获取根据id号获得存储模型的配置信息 
	 * @param id
	 * @return
	 */
	public PerfStoreModel getPerfStoreModelById(String id);

	/**
	 * 通过数据的类型获取采集数据存储表的表名
	 * @param type
	 * @return
	 */
	public String getTableNameByType(String type);
}
