select id, name, age from t_user where 1=1
<#if is_not_empty(ids)> and id in (:ids)</#if>
<< and name = :name >>
order by id
